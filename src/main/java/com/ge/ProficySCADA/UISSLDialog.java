/*
 * Shows a non-cancelable SSL security alert that reports three certificate checks (trusted issuer,
 * valid date, matching name) and records the user's choice in NativeInterface.sslDlgResult before
 * dismissing. init builds the alert layout and shows it; the View Certificate button builds a
 * second layout on first use, parsing the "Readable" text files under m_FileRoot into CertData
 * records that feed a certificate list, four summary labels, a two-column name/value grid and a
 * scrolling detail box. Install appends the raw "Data" files to a private certificate file and
 * clears the static bCertFileInitialized flag. The static intializeSSLCertificateFile then
 * rebuilds a combined PEM file from the platform CA store plus that private file, once until the
 * flag is cleared again.
 */
package com.ge.ProficySCADA;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Both content layouts are kept in fields and swapped with setContentView, so returning from the
 * certificate view to the alert keeps each layout's widgets and state.
 */
public class UISSLDialog extends Dialog{

    /**
     * Written around each Base64 body in intializeSSLCertificateFile; the trailing newline puts
     * every marker on its own line in the PEM output.
     */
    public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----\n"; 
    public static final String END_CERT = "-----END CERTIFICATE-----\n"; 

	public UISSLDialog(Context context) {
		super(context);
		m_Context = context;
		
	}
	
	/**
	 * Drawable resource ids supplied by init: the first marks a passed check, the second a failed
	 * one.
	 */
	int checkResourceId;
	int xResourceId;
	/**
	 * File name prefix: files starting with it plus "Readable" are parsed for display, and files
	 * starting with it plus "Data" are copied on install.
	 */
	String m_FileRoot;
	/**
	 * Built in initAlertView during init; m_CertLayout stays null until the first View Certificate
	 * click, and viewButtonClicked uses that null as its build-once test.
	 */
	LinearLayout m_AlertLayout = null;
	LinearLayout m_CertLayout = null;
	Context m_Context;
	
	/**
	 * Must be called once after construction; it stores the resources the alert rows need before
	 * initAlertView reads them, then shows the dialog. Cancel and outside-touch are disabled, so
	 * the dialog closes only through Yes, No or Install, each of which sets sslDlgResult first.
	 */
	public void init(boolean bAlertTrustedIssuer, boolean bAlertValidDate, boolean bAlertNameMatches, String fileRoot,
			int checkResource, int xResource) {
		m_FileRoot = fileRoot;
		// -2 is the "no grid row highlighted" sentinel tested by setCertFile and DataGridPressed;
		// 0 cannot serve, because it is a valid grid position.
		m_PreviousGridSelection = -2;

		checkResourceId = checkResource;
		xResourceId = xResource;
		
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		
		// create a view for this dialog
		initAlertView(bAlertTrustedIssuer, bAlertValidDate, bAlertNameMatches);
		setAlertView();

		show();
		
	}
	
	/**
	 * Switches the content to the alert; okButtonClicked uses it to return from the certificate
	 * view.
	 */
	public void setAlertView() {
		setTitle("Security Alert");
		setContentView(m_AlertLayout);
	}
	
	public void setCertView() {
		setTitle("Viewing Certificate");
		setContentView(m_CertLayout);		
	}
	
	/**
	 * Builds a vertical stack: the explanation, one icon-plus-text row for each flag (check icon
	 * and positive wording when true, cross icon and negative wording when false), the question,
	 * and the Yes/No/View Certificate buttons.
	 */
	public void initAlertView(boolean bAlertTrustedIssuer, boolean bAlertValidDate, boolean bAlertNameMatches) {
		
		// LinearLayout holding the rows
		m_AlertLayout = new LinearLayout(m_Context);
		m_AlertLayout.setOrientation(LinearLayout.VERTICAL);
		m_AlertLayout.setPadding(10, 10, 10, 10);
		
		
		// create a top header row
		RelativeLayout.LayoutParams params;
		
		RelativeLayout TopRow = new RelativeLayout( m_Context );
		ViewGroup.LayoutParams rowParams;

		params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		TextView textView1 = new TextView( m_Context );
		textView1.setText("Information you exchange with this site cannot be viewed or changed by others. However, there is a problem with the site's security certificate.");		
		TopRow.addView(textView1, params);

		rowParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_AlertLayout.addView( TopRow, rowParams );
		
		
		
		// create a row describing the issuer
		RelativeLayout IssuerRow = new RelativeLayout( m_Context );

		// Icon size is in raw pixels, 80 by 80, regardless of screen density.
		params = new RelativeLayout.LayoutParams(80, 80);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		ImageView imageView1 = new ImageView( m_Context );
		if (bAlertTrustedIssuer) {
			imageView1.setImageResource(checkResourceId);
		} else {
			imageView1.setImageResource(xResourceId);
		}
		// The RIGHT_OF rule below resolves ids only among the children of this row, so each row
		// can reuse id 1 for its icon.
		imageView1.setId(1);
		IssuerRow.addView(imageView1, params);
		
		params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.RIGHT_OF, 1);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView textView2 = new TextView( m_Context );
		
		if (bAlertTrustedIssuer) {
			textView2.setText("The security certificate was issued by a company you have chosen to trust.");			
		} else {
			textView2.setText("The security certificate was issued by a company you have not chosen to trust. View the certificate to determine whether you want to trust the certifying authority.");			
		}
		IssuerRow.addView(textView2, params);

		
		rowParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_AlertLayout.addView( IssuerRow, rowParams );

		
		// create a row describing the date
		RelativeLayout DateRow = new RelativeLayout( m_Context );

		params = new RelativeLayout.LayoutParams(80, 80);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		ImageView imageView2 = new ImageView( m_Context );
		if (bAlertValidDate) {
			imageView2.setImageResource(checkResourceId);
		} else {
			imageView2.setImageResource(xResourceId);
		}
		imageView2.setId(1);
		DateRow.addView(imageView2, params);
		
		params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.RIGHT_OF, 1);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView textView3 = new TextView( m_Context );
		
		if (bAlertValidDate) {
			textView3.setText("The security certificate date is valid.");						
		} else {
			textView3.setText("The security certificate date is not valid.");			
		}
		DateRow.addView(textView3, params);

		rowParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_AlertLayout.addView( DateRow, rowParams );


		// create a row describing the name
		RelativeLayout NameRow = new RelativeLayout( m_Context );

		params = new RelativeLayout.LayoutParams(80, 80);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		ImageView imageView3 = new ImageView( m_Context );
		if (bAlertNameMatches) {
			imageView3.setImageResource(checkResourceId);
		} else {
			imageView3.setImageResource(xResourceId);
		}
		imageView3.setId(1);
		NameRow.addView(imageView3, params);
		
		params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.RIGHT_OF, 1);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView textView4 = new TextView( m_Context );
		
		if (bAlertNameMatches) {
			textView4.setText("The security certificate matches the name of the page you are trying to view.");			
		} else {
			textView4.setText("The security certificate does not match the name of the page you are trying to view.");			
		}
		NameRow.addView(textView4, params);
		
		rowParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_AlertLayout.addView( NameRow, rowParams );
		

		// add a question to the user
		rowParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView textView5 = new TextView( m_Context );
		textView5.setText("Do you want to proceed?");
		m_AlertLayout.addView( textView5, rowParams );
 		
		
		// button row
		RelativeLayout ButtonRow = new RelativeLayout( m_Context );
		
		// Yes and No use a fixed 150 pixel width, with No chained to the right of Yes through id
		// 1; View Certificate is pinned to the right edge.
		params = new RelativeLayout.LayoutParams(150, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		Button buttonYes = new Button(m_Context);
		buttonYes.setText("Yes");
		buttonYes.setTextColor(Color.WHITE);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yesButtonClicked();
			}
		});
		buttonYes.setId(1);
		ButtonRow.addView(buttonYes, params);
		
		params = new RelativeLayout.LayoutParams(150, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, 1);
		Button buttonNo = new Button(m_Context);
		buttonNo.setText("No");
		buttonNo.setTextColor(Color.WHITE);
		buttonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				noButtonClicked();
			}
		});
		ButtonRow.addView(buttonNo, params);

		params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Button buttonView = new Button(m_Context);
		buttonView.setText("View Certificate");
		buttonView.setTextColor(Color.WHITE);
		buttonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewButtonClicked();
			}
		});
		ButtonRow.addView(buttonView, params);
		
		rowParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_AlertLayout.addView( ButtonRow, rowParams );
		
	}

	
	
	/**
	 * One "Name: value" entry read from a readable certificate file; values spread over several
	 * lines are concatenated into value.
	 */
	public class NameValuePair {
		public String name;
		public String value;
	}
	
	/**
	 * Parsed content of one readable file. data holds the entries in file order; the four display
	 * strings start null and are filled by setCertFile the first time that file is selected.
	 */
	public class CertData {
		public ArrayList<NameValuePair> data;
		public String issuedBy;
		public String issuedTo;
		public String validFrom;
		public String validTo;
		public String certName;
	}
	
	/**
	 * One CertData per matching file, in the order fileList returns them; list and grid positions
	 * index into this list.
	 */
	public ArrayList<CertData> m_CertFileData;
	public ArrayList<String> m_CertNames;
	/**
	 * Reads each matching file line by line. A trimmed line that starts with a capital letter and
	 * has whitespace after its first colon opens a new pair; a line ending in a colon opens a pair
	 * with an empty value; any other non-empty line is appended to the last pair's value. Example:
	 * "Modulus:" gives pair ("Modulus", ""), then the lines "00:c3:5a:" and "9f:01" are appended,
	 * giving "00:c3:5a:9f:01". An I/O error ends the whole scan, keeping the files already added.
	 */
	public void parseCertFiles() {
		boolean bCopyLine;
		NameValuePair lastPair;

		m_CertFileData = new ArrayList<CertData>();

		try {
			//get all the certificate information files from the internal storage
			String filePrefix = m_FileRoot + "Readable";
			// fileList lists the app's internal storage, which is also where getFilesDir points,
			// so the built path names the same file.
			String[] fnames = m_Context.fileList();
			for (int i=0; i < fnames.length; i++) {
				if (fnames[i].startsWith(filePrefix)) {
					// create an array for data from each file
					CertData certData = new CertData();
					certData.data = new ArrayList<NameValuePair>();
					lastPair = null;
					certData.issuedBy = null;
					certData.issuedTo = null;
					certData.validFrom = null;
					certData.validTo = null;
										
					String filePath = m_Context.getFilesDir().getAbsolutePath() + "/" +  fnames[i];
					FileReader fileReader = new FileReader(filePath);
					BufferedReader bufferedReader = new BufferedReader(fileReader);					
					//continue reading until there are no more lines
					String line = bufferedReader.readLine();
					while (line != null) {
						bCopyLine = true;
						
						//remove any spaces (including cr/lf) at the beggining and end of line
						line = line.trim();
						
						if (line.length() > 0) {
							int colon = line.indexOf(':');
							int valueIndex = colon+1;

							// Lines with no colon may hold the "Validity" header; valueIndex then
							// points just past that 8-letter word, so a bare "Validity" line gives
							// colon 0 and valueIndex 8, which equals the length and takes the
							// empty-value branch below.
							if (colon == -1) {
								// if there is no colon then look for key word Validity
								// to indicate valid from and valid to dates are to follow
								colon = line.indexOf("Validity");
								valueIndex = colon+8;
							}
							
							if (colon != -1) {
								// look for lines where the value follows on the next line
								// these are indicated by an empty value following the colon
								if (valueIndex < line.length()) {
									char checkChar = line.charAt(valueIndex);															
									
									// add the line checking for the pair name
								    //   this should have the following format
								    //   capital letter followed by lower case letters and contain a colon to separate the name from the value
									// ie: Subject: xxxx , 	Signature Algorithm: xxxx
									// the colon must be followed by either a space, tab or new line
									// ie:  countryName (2.5.4.6)
									//  This should be ignored
									if ( (line.charAt(0) >= 'A' && line.charAt(0) <= 'Z') && 
										 (checkChar == ' ' || checkChar == '\t' || checkChar == '\n') ) {
										String pairName = line.substring(0, colon);
										String pairValue = line.substring(valueIndex);
										
										NameValuePair pair = new NameValuePair();
										
										pairName = pairName.trim();
										pair.name = pairName != null ? pairName : new String("");
										 
										pairValue = pairValue.trim();
										pair.value = pairValue != null ? pairValue : new String("");
										 
										certData.data.add(pair);
										lastPair = pair;
										
										bCopyLine = false;
									}
								} else {									
									NameValuePair pair = new NameValuePair();
									pair.name = line.substring(0, colon);
									pair.value = new String("");
									certData.data.add(pair);									
									lastPair = pair;
									
									bCopyLine = false;
								}
							}
							
							// lines without a recognised name continue the value of the previous pair
							if (bCopyLine && lastPair != null && !line.isEmpty()) {
								lastPair.value += line;
							}
						}
						line = bufferedReader.readLine();
					}
					bufferedReader.close();
					
					// remove any entries that are empty for name or value
					int j = 0;
					while(j < certData.data.size()) {
						NameValuePair pair = certData.data.get(j);
						if (pair.name.isEmpty() || pair.value.isEmpty()) {
							certData.data.remove(j);
						} else {
							j++;
						}
					}
					
					m_CertFileData.add(certData);					
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the four display strings the first time a file is shown, then resets the grid
	 * highlight, loads the file's pairs into the grid, marks the list row and updates the labels.
	 * If the file has no Issuer pair, issuedBy stays null, so the scan repeats on each later
	 * selection.
	 */
	public void setCertFile(int selection) {
		CertData certData = m_CertFileData.get(selection);
		
		if (certData.issuedBy == null) {

			// extract information from the certificate data array
			for (int i=0; i < certData.data.size(); i++) {
				NameValuePair pair = certData.data.get(i);
				if (pair.name.equalsIgnoreCase("Issuer")) {
					// The common name runs from just after "CN=" up to the next '/' or ',' or the
					// end. Example: "C=US, CN=Example CA, O=X" gives "Issued By: Example CA".
					int index = pair.value.indexOf("CN=");
					if (index != -1) {
						int end = index + 3;
						while ((end < pair.value.length() ) && (pair.value.charAt(end) != '/') && (pair.value.charAt(end) != ',')) {
							end++;						
						}
						certData.issuedBy = "Issued By: " + pair.value.substring(index+3, end);						
					} else {
						certData.issuedBy = new String("Issued By:");					
					}					
				} else if (pair.name.equalsIgnoreCase("Subject")) {
					int index = pair.value.indexOf("CN=");
					if (index != -1) {
						int end = index + 3;
						while ((end < pair.value.length() ) && (pair.value.charAt(end) != '/') && (pair.value.charAt(end)!=',')) {
							end++;						
						}
						certData.issuedTo = "Issued To: " + pair.value.substring(index+3, end);						
					} else {
						certData.issuedTo = new String("Issued To:");											
					}					
				} else if (pair.name.startsWith("Not Before")) {
					certData.validFrom = "Valid From: " + pair.value;					
				} else if (pair.name.startsWith("Not After")) {
					certData.validTo = "Valid To: " + pair.value;					
				}				
			}
			
		}

		// clear previous selection
		if (m_PreviousGridSelection != -2) {
			TextView tv = (TextView) m_GridView.findViewById(this.m_PreviousGridSelection);
			if (tv != null) {
				tv.setBackgroundColor(Color.WHITE);
				tv.setTextColor(Color.BLACK);	

				tv = (TextView) m_GridView.findViewById(this.m_PreviousGridSelection+1);
				if (tv != null) {
					tv.setBackgroundColor(Color.WHITE);
					tv.setTextColor(Color.BLACK);
				}
			}
			m_PreviousGridSelection = -2;		
		}
		// The adapter's selection is reset along with the local sentinel, so the new file's grid
		// starts with nothing selected.
		m_CertGridAdapter.setSelection(-2);
		
		m_CertGridAdapter.setData(certData);
		m_CertGridAdapter.notifyDataSetChanged();
		m_GridView.scrollTo(0, 0);		
		
		m_CertListAdapter.setSelection(selection);
		m_CertListAdapter.notifyDataSetInvalidated();
		
		m_IssuedBy.setText(certData.issuedBy);				
		m_IssuedTo.setText(certData.issuedTo);
		m_ValidFrom.setText(certData.validFrom);
		m_ValidTo.setText(certData.validTo);
		
		m_DataText.setText(" ");
		m_DataText.scrollTo(0, 0);
				
	}

	/**
	 * Adds one name per Subject pair found: the CN value, or "Certificate" when the subject has no
	 * CN. List positions go straight to setCertFile, so they match m_CertFileData indexes only
	 * when each file yields exactly one Subject pair.
	 */
	public void populateCertList() {
		m_CertNames = new ArrayList<String>();

		for (int i=0; i < m_CertFileData.size(); i++) {
			CertData certData = m_CertFileData.get(i);
	
			// extract information from the certificate data
			for (int j=0; j < certData.data.size(); j++) {
				NameValuePair pair = certData.data.get(j);
				if (pair.name.equalsIgnoreCase("Subject")) {
					int index = pair.value.indexOf("CN=");
					if (index != -1) {
						int end = index + 3;
						while ((end < pair.value.length() ) && (pair.value.charAt(end) != '/') && (pair.value.charAt(end) != ',')) {
							end++;						
						}
						String certName = pair.value.substring(index+3, end);
						m_CertNames.add(certName);
					} else {
						String certName = new String("Certificate");						
						m_CertNames.add(certName);					
					}
				}				
			}
		}
		
		m_CertListAdapter.setData(m_CertNames);
	}
	
	TextView m_IssuedBy;
	TextView m_IssuedTo;
	TextView m_ValidFrom;
	TextView m_ValidTo;
	ListView m_CertList;
	TextView m_DataText;
	GridView m_GridView;
	CertListAdapter m_CertListAdapter;
	CertGridAdapter m_CertGridAdapter;
	/**
	 * Parses the files, builds the list, labels, grid, detail box and OK/Install buttons, and
	 * finally selects the last parsed file. It must run after init, since parsing uses m_FileRoot.
	 * viewButtonClicked calls it only once per dialog, so files added later are not reread.
	 */
	public void initCertView() {

		// read the certificate data files
		parseCertFiles();
		
		// LinearLayout holding the lists
		m_CertLayout = new LinearLayout(m_Context);
		m_CertLayout.setOrientation(LinearLayout.VERTICAL);
		m_CertLayout.setPadding(10, 10, 10, 10);
		
		ViewGroup.LayoutParams params;
				
		// list of certificates
		m_CertList = new ListView(m_Context);
		m_CertListAdapter = new CertListAdapter(m_Context);
		m_CertList.setAdapter(m_CertListAdapter);
		m_CertList.setBackgroundColor(Color.WHITE);
		m_CertList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			      CertListPressed(position);
			   }
			});

		// Runs after the adapter is created, because populateCertList hands the names to
		// m_CertListAdapter.
		populateCertList();

		RelativeLayout Row = new RelativeLayout( m_Context );
		RelativeLayout.LayoutParams listParams;
		listParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		Row.addView(m_CertList, listParams);

		params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_CertLayout.addView( Row, params );
		
		
		// text representing the first data group
		params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_IssuedTo = new TextView( m_Context );
		m_IssuedTo.setText("Issued To:");			
		m_CertLayout.addView( m_IssuedTo, params );
		params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_IssuedBy = new TextView( m_Context );
		m_IssuedBy.setText("Issued By:");			
		m_CertLayout.addView( m_IssuedBy, params );
		params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_ValidFrom = new TextView( m_Context );
		m_ValidFrom.setText("Valid From:");			
		m_CertLayout.addView( m_ValidFrom, params );
		params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_ValidTo = new TextView( m_Context );
		m_ValidTo.setText("Valid To:");			
		m_CertLayout.addView( m_ValidTo, params );
		
		// grid of certificate fields and values
		params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 150);		
		m_GridView = new GridView(m_Context);
		m_CertGridAdapter = new CertGridAdapter(m_Context);
		m_GridView.setAdapter(m_CertGridAdapter);
		m_GridView.setBackgroundColor(Color.WHITE);
		// Two columns so each pair occupies an even position (name) and the following odd position
		// (value); DataGridPressed relies on this layout.
		m_GridView.setNumColumns(2);
		m_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			      DataGridPressed(position);
			   }
			});

		m_CertLayout.addView(m_GridView, params);

		
		// add the text box where data item values will be displayed
		RelativeLayout ParamDataRow = new RelativeLayout( m_Context );
		ParamDataRow.setPadding(0,10,0,0);
		ViewGroup.LayoutParams rowParams;

		RelativeLayout.LayoutParams dataparams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 100);
		dataparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m_DataText = new TextView( m_Context );
		m_DataText.setText(" ");
		m_DataText.setBackgroundColor(Color.WHITE);
		m_DataText.setTextColor(Color.BLACK);
		m_DataText.setBackgroundColor(Color.WHITE);
		m_DataText.setVerticalFadingEdgeEnabled(true);
		m_DataText.setVerticalScrollBarEnabled(true);
		// ScrollingMovementMethod lets the fixed 100 pixel box scroll long values; setCertFile and
		// DataGridPressed reset the scroll to the top after each change.
		m_DataText.setMovementMethod(new ScrollingMovementMethod());
		ParamDataRow.addView(m_DataText, dataparams);

		rowParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_CertLayout.addView( ParamDataRow, rowParams );

		
		
		// button row
		RelativeLayout ButtonRow = new RelativeLayout( m_Context );
		
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(150, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		Button buttonOk = new Button(m_Context);
		buttonOk.setText("OK");
		buttonOk.setTextColor(Color.WHITE);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okButtonClicked();
			}
		});
		ButtonRow.addView(buttonOk, buttonParams);
		
		buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Button buttonInstall = new Button(m_Context);
		// Wording depends on the parsed file count only; install copies every "Data" file either
		// way.
		if (m_CertFileData.size() > 1) {
			buttonInstall.setText("Install Certificates");
		} else {
			buttonInstall.setText("Install Certificate");
		}
		buttonInstall.setTextColor(Color.WHITE);
		buttonInstall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				installCertificateButtonClicked();
			}
		});
		ButtonRow.addView(buttonInstall, buttonParams);
		
		rowParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_CertLayout.addView( ButtonRow, rowParams );
		
		setCertFile(m_CertFileData.size()-1);
	}
	
	
	public void CertListPressed(int position) {
		setCertFile(position);
	}
	
	int m_PreviousGridSelection;
	/**
	 * Highlights the tapped pair and shows the adapter item at its name position in the detail
	 * box. An odd (value) position is moved back to its even name position, so tapping position 5
	 * highlights cells 4 and 5 and shows item 4. Cells are found by view id equal to their
	 * position; if the name cell is not found, nothing is highlighted and the sentinel stays -2.
	 */
	public void DataGridPressed(int position) {
		// clear previous selection
		if (m_PreviousGridSelection != -2) {
			TextView tv = (TextView) m_GridView.findViewById(m_PreviousGridSelection);
			if (tv != null) {
				tv.setBackgroundColor(Color.WHITE);
				tv.setTextColor(Color.BLACK);	

				tv = (TextView) m_GridView.findViewById(m_PreviousGridSelection+1);
				if (tv != null) {
					tv.setBackgroundColor(Color.WHITE);
					tv.setTextColor(Color.BLACK);
				}
			}
			m_PreviousGridSelection = -2;		
		}

		if (1 == (position % 2)) {
			position--;
		}
		
		TextView tv = (TextView) m_GridView.findViewById(position);
		if (tv != null) {
			tv.setBackgroundColor(Color.BLUE);
			tv.setTextColor(Color.WHITE);	
			m_PreviousGridSelection = position; 		
			m_CertGridAdapter.setSelection(m_PreviousGridSelection);
			
			tv = (TextView) m_GridView.findViewById(position+1);
			if (tv != null) {
				tv.setBackgroundColor(Color.BLUE);
				tv.setTextColor(Color.WHITE);
			}
		}
		
		String data = (String) m_CertGridAdapter.getItem(position);
		m_DataText.setText(data);
		m_DataText.scrollTo(0, 0);
	}
	
	/**
	 * 0 records Yes; the code that reads sslDlgResult is outside this class.
	 */
	public void yesButtonClicked() {
		NativeInterface.sslDlgResult = 0;
		dismiss();
		
	}
	
	/**
	 * 1 records No.
	 */
	public void noButtonClicked() {
		NativeInterface.sslDlgResult = 1;
		dismiss();
		
	}
	
	/**
	 * The certificate view is built lazily, so the files are not parsed unless the user asks to
	 * see them.
	 */
	public void viewButtonClicked() {
		if (m_CertLayout == null) {
			initCertView();
		}
		setCertView();
		
	}
		
	public void okButtonClicked() {
		setAlertView();
	}

	
	/**
	 * Appends every file whose name starts with m_FileRoot + "Data" to the private certificate
	 * file in 256-byte chunks. MODE_APPEND keeps the certificates from earlier installs. It sets
	 * sslDlgResult to 2 on success or 3 if a file cannot be opened or written, and dismisses the
	 * dialog in both cases.
	 */
	public void installCertificateButtonClicked() {
		try {
			// append all data files to the private certificate file
			String filePrefix = m_FileRoot + "Data";
			FileOutputStream fOut = m_Context.openFileOutput("GGPrivateCertFile.cer", Context.MODE_APPEND);
			byte[] inBuf = new byte[256];
			String[] fnames = m_Context.fileList();
			for (int i=0; i < fnames.length; i++) {
				if (fnames[i].startsWith(filePrefix)) {					
					FileInputStream fIn = m_Context.openFileInput(fnames[i]);
					if (fIn != null) {
						int read = fIn.read(inBuf, 0, 256);
						while(read != -1) {
							fOut.write(inBuf, 0, read);
							read = fIn.read(inBuf, 0, 256);
						}
						fIn.close();
					}
				}							
			}
			fOut.close();
			
			// set up the variable to indicate that the global certificate file will need to be generated
			bCertFileInitialized = false;
			NativeInterface.sslDlgResult = 2;
		} catch (FileNotFoundException e) {
			NativeInterface.sslDlgResult = 3;
			e.printStackTrace();
		} catch (IOException e) {
			NativeInterface.sslDlgResult = 3;
			e.printStackTrace();
		}

		dismiss();
	}

	
	/**
	 * Static, so it is shared by every dialog and the static initializer; set true at the start of
	 * a build and cleared by a successful install.
	 */
	public static boolean bCertFileInitialized = false;
	/**
	 * Writes each certificate from the platform "AndroidCAStore" as PEM (marker, Base64 of the DER
	 * bytes, marker), then appends the private file's bytes. Base64.DEFAULT breaks lines at 76
	 * characters and ends with a newline, so END_CERT starts on its own line. Because the flag is
	 * set before the work, a failed build is not retried until an install clears it.
	 */
	public static void intializeSSLCertificateFile(Context context) {
		FileOutputStream fOut;
		byte[] inBuf = new byte[256];
		

		// if the cert file has been previously initialized then just return
		if (bCertFileInitialized) {
			return;
		}
		bCertFileInitialized = true;
		
		// delete any existing cert file
		GoGlobalActivity.mainActivity.deleteFile("GGGlobalCertFile.cer");
		
		// create a consolidated PEM file containing all known certificates
		try {
			fOut = context.openFileOutput("GGGlobalCertFile.cer", Context.MODE_APPEND);
			
			if (fOut != null) {
				KeyStore ks = KeyStore.getInstance("AndroidCAStore");
				if (ks != null) {
				   // AndroidCAStore is loaded with no stream and no password; the system and user
				   // CA certificates come from the platform itself.
				   ks.load(null, null);
				   Enumeration<String> aliases = ks.aliases();
				   while (aliases.hasMoreElements()) {
				        String alias = (String) aliases.nextElement();
				        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				        fOut.write(UISSLDialog.BEGIN_CERT.getBytes());
				        fOut.write(Base64.encode(cert.getEncoded(),Base64.DEFAULT));
				        fOut.write(UISSLDialog.END_CERT.getBytes());
				   }
				}

				// try to read the private cert file (if it hasn't been deleted)and add it to the global file
				try {
					// A missing private file is normal when nothing has been installed yet, so
					// that case is caught and ignored and the output holds only the CA store
					// certificates.
					FileInputStream fIn = context.openFileInput("GGPrivateCertFile.cer");
					if (fIn != null) {
						int read = fIn.read(inBuf, 0, 256);
						while(read != -1) {
							fOut.write(inBuf, 0, read);
							read = fIn.read(inBuf, 0, 256);
						}
						fIn.close();
					}
				}
				catch (FileNotFoundException e) {
					
				}

				fOut.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		}
	}

}
