/*
 * Stand-in for the device CA store, KeyStore type "AndroidCAStore", which the JVM under
 * Robolectric lacks. It serves the JDK's own trusted certificates (lib/security/cacerts),
 * read-only. The engine stand-in installs it when NativeInterface is set up.
 */
package engine;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class AndroidCAStoreProvider extends Provider
{
	static final String NAME = "AndroidCAStoreStandIn";

	public AndroidCAStoreProvider()
	{
		super(NAME, "1.0", "The JDK's trusted certificates as AndroidCAStore");
		putService(new Service(this, "KeyStore", "AndroidCAStore", Store.class.getName(), null, null));
	}

	public static class Store extends KeyStoreSpi
	{
		private KeyStore jdk;

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException
		{
			// Loads the JDK's cacerts whatever is passed in, so the aliases are the JDK's own and
			// no user-installed certificate appears, whereas Android's AndroidCAStore holds system
			// and user-added CA certificates under aliases prefixed "system:" or "user:".
			try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts"))
			{
				jdk = KeyStore.getInstance(KeyStore.getDefaultType());
				jdk.load(in, null);
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			try { return jdk.aliases(); } catch (Exception e) { throw new IllegalStateException(e); }
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			try { return jdk.getCertificate(alias); } catch (Exception e) { throw new IllegalStateException(e); }
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			try { return jdk.containsAlias(alias); } catch (Exception e) { throw new IllegalStateException(e); }
		}

		@Override
		public int engineSize()
		{
			try { return jdk.size(); } catch (Exception e) { throw new IllegalStateException(e); }
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return engineContainsAlias(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return false;
		}

		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			return null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias)
		{
			return null;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			try { return jdk.getCertificateAlias(cert); } catch (Exception e) { throw new IllegalStateException(e); }
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
			throw new UnsupportedOperationException("read-only");
		}
	}
}
