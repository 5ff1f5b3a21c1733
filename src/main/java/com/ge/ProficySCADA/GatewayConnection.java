package com.ge.ProficySCADA;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one user's session with a gateway: the cookie context, the portal id from login, and the
 * fetched items and icons. Network calls run in AsyncTask.doInBackground, and view changes happen
 * in onPreExecute and onPostExecute on the UI thread.
 */
public class GatewayConnection {

    /**
     * Contains the data of one published item in the Cloud Gateway
     */
    static class PortalItem {
        public String type;
        public String fileType;
        public String groupId;
        public String groupName;
        public String hostName;
        public String iconListId;
        public String iconThumbnailId;
        public String iconTileId;
        public String id;
        public String name;
        public String itemUrl;
        public boolean authenticated;

        public Bitmap icon;
    }

    /**
     * Information for one icon in the Cloud Gateway.
     */
    class PortalIcon
    {
        String size;
        String id;
        String hostid;
        Bitmap icon;
    }

    private HttpContext localContext = null;

    String portalId = null;
    /**
     * Set true only after a successful login, and cleared at the start of logout.
     */
    Boolean loggedIn = false;
    List<PortalIcon> portalIconList = new ArrayList<PortalIcon>();
    List<PortalItem> portalItems = new ArrayList<PortalItem>();
    ConnectionData gatewayData;

    public ApplicationsView appView;

    /**
     * Used to serialize session resumes. GatewayGetSessionsTask closes it before each resume and
     * blocks on it, and the launcher thread opens it when the resume fails.
     */
    public ConditionVariable suspendedSessionsLock = new ConditionVariable();

    String userId;

    /**
     * Private helper classes, used by the routines returning the host launch information
     */
    static class GatewayHostResult {
        public Boolean success;
        int failureStringId = -1;
        int failureResponse = -1;
        String exceptionString = null;
    }
    /**
     * Passed to connect2GatewayHost, either from cloudLaunchHost or from GatewayLaunchItemTask.
     */
    static class GatewayHostData {
        public String hostId;
        public String sessionId;
        public String hostAddr;
        public String hostAuthority;
        public String hostCredentials;
        public String port;
        public String itemPath;
    }

    
    /**
     * Must be called on the UI thread, because it calls setContentView and AsyncTask.execute. The
     * tasks chain as follows: login, then GatewayGetSessionsTask(true) resumes any running
     * sessions, then GatewayGetItemsTask fills the applications view.
     */
    public void initDataWithGateway(ConnectionData data) {

        // store the gateway data
        this.gatewayData = data;
        
        // bring up a view that will show the Applications that are available.
        this.appView = new ApplicationsView(GoGlobalActivity.mainActivity);
        this.appView.delegate = this;
        this.appView.setTitle(gatewayData.name);
        GoGlobalActivity.mainActivity.setContentView(this.appView);
        this.appView.showProgressDlg();
        
        // create a specific Context object for the GatewayConnection, with its own
        // cookie store, and use that to host our interactions with the gateway.
        this.localContext = new BasicHttpContext(); 
        CookieStore cookieStore = new BasicCookieStore();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        // log in to the portal on a background thread; on success this goes on
        // to fetch the sessions and the list of applications.
        GatewayLoginTask loginTask = new GatewayLoginTask();
        // Login must finish first, because portalId and the session cookies it obtains are needed
        // by every other request.
        loginTask.execute();

    }

    
    /**
     * Each request builds its own client and closes it afterwards. Login state survives between
     * requests only because every call passes the shared localContext and its cookie store, not
     * through the client.
     */
    private AndroidHttpClient getHttpClient() {
        
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
        HttpClientParams.setRedirecting(httpClient.getParams(), true);

        // Set a 10 second timeout on connect.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

        // Set a 15 second data timeout as well.
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
        
        // Use the RFC 2109 cookie policy.
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);   
        
        return httpClient;
    }
    
    /**
     * Releases the response content so the connection can be freed. Null responses and entities
     * are ignored, and IOException is swallowed because the outcome has already been recorded by
     * then.
     */
    private void consumeEntity(HttpResponse httpresponse) {
        
        if (httpresponse != null) {
            HttpEntity entity = httpresponse.getEntity();        
            if (entity != null) {
                try {
                    entity.consumeContent();
                }
                catch (IOException e)
                {
                    // Supressing errors on the shutdowns.
                }
            }
        }
    }

    
    /**
     * The loggedIn guard makes repeated calls no-ops. With getSessions true, each running session
     * is closed first, and GatewayGetSessionsTask then starts GatewayLogoutTask. With false, the
     * user is released straight away.
     */
    public void logout(boolean getSessions) {
        
        // if we weren't logged in, then don't do anything.
        if (!this.loggedIn)
           return;
        
        // Cleared before any task starts, so a second call made while logout is in progress does
        // nothing.
        this.loggedIn = false;
        
        // Bring down the Task View immediately.
        this.appView.removeTaskView();
        
        if (getSessions) {
            // kick off a background task to get the list of sessions, and close any that exist
            GatewayGetSessionsTask sessionsTask = new GatewayGetSessionsTask();
            // False tells the sessions task to close each session and then start
            // GatewayLogoutTask.
            sessionsTask.execute(false);
        }
        else {
            // kick off a background task to release the user on the Gatway, and return
            // back from the gateway
            
            GatewayLogoutTask logoutTask = new GatewayLogoutTask();
            logoutTask.execute();
        }
    }

    
    public void launchGatewayItem(PortalItem item) {
        // kick off a background task to launch the specified item, and return back
        // a host connect to use for the launch.
        GatewayLaunchItemTask launchTask = new GatewayLaunchItemTask();
        // The item's id is sent to the gateway as gg_itemid.
        launchTask.execute(item.id);
    }
    
    public void launchHostSession(String hostId, String sessionId) {
        // Tell the task view's delegate to remove the task view.
        if (GoGlobalActivity.mainActivity.m_TaskView.delegate != null)
            GoGlobalActivity.mainActivity.m_TaskView.delegate.removeTaskView();
        
        // kick off a background task that will launch up the specified host/session combination
        // from the gateway, and return back a host connect to use for the launch.
        GatewayLaunchHostTask launchTask = new GatewayLaunchHostTask();
        launchTask.execute(hostId, sessionId);
    }
    

    
    //
    // Task that logs in to the gateway and captures the user and portal ids.
    //
    private class GatewayLoginTask extends AsyncTask<String, Void, Boolean> {

        int failureStringId = -1;
        int failureResponse = -1;
        String exceptionString = null;

        @Override
        protected void onPreExecute() {
            
            // Change the text on the progress dialog to say that we're logging in to the Gateway.
            GatewayConnection.this.appView.setProgressDlgText(GoGlobalActivity.mainActivity.getResources()
                .getString(R.string.connecting_gateway));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            
            Boolean success = false;
            
            HttpResponse httpresponse = null;
        
            // contruct the url to send the login request to.
            String url = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port + "/go-global/web/getPortalUser";
            
            AndroidHttpClient httpClient = getHttpClient();

            try {
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                
                // put in the parameters for the request
                post.setHeader("gg_userName", gatewayData.user);
                post.setHeader("gg_userpassword", gatewayData.password);
        
                httpresponse = httpClient.execute(post, localContext);
                
                // Make sure that the status was ok before continuing
                if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    
                    HttpEntity httpentity = httpresponse.getEntity();
                    
                    InputStream xmlStream = httpentity.getContent();
    
                    if (xmlStream != null) {
                        
                        // Parse the XML into a nodelist
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(xmlStream);
                        // Matches <rsp> at any depth, and only the first match is used.
                        NodeList nodeList = doc.getElementsByTagName("rsp"); 
                        
                        // Without an <rsp> tag the login failed
                        if (nodeList.getLength() > 0) {
                            Node rspNode = nodeList.item(0);
                            
                            // capture the portal ID and userid from the successful login,
                            // to be used in subsequent requests to the portal
                            NodeList childNodes = rspNode.getChildNodes();
                            // Success requires a <user> child of the first <rsp>. A 200 response
                            // without one returns false with failureStringId still -1.
                            for (int i=0; i < childNodes.getLength(); i++) {
                                Node node = childNodes.item(i);
                                if (node.getNodeName().compareTo("user") == 0) {
                                    Node attributeNode = node.getAttributes().getNamedItem("id");
                                    GatewayConnection.this.userId = attributeNode.getNodeValue();
                                    // portalId is the text of the <user> element and userId is its
                                    // id attribute. portalId is sent as gg_userinstanceid on every
                                    // later request. If several <user> children appear, the last
                                    // one wins.
                                    GatewayConnection.this.portalId = node.getFirstChild().getNodeValue();
                                    
                                    success = true;
                                }
                            }
                        }
                    }
                } else {
                    this.failureStringId = R.string.gateway_error_login_failed;
                    this.failureResponse = httpresponse.getStatusLine().getStatusCode();
                }
            }
            catch (Exception e) {
                this.failureStringId = R.string.gateway_error_login_exception;
                this.exceptionString = e.getMessage();
            }
            
            // This runs on every path, including after an exception. httpresponse is null if
            // execute threw, and consumeEntity ignores null. The content is drained before the
            // client is closed.
            consumeEntity(httpresponse);

            httpClient.close();
        
            return success;
        }


        protected void onPostExecute(Boolean success) {

            if (success) {
                
                GatewayConnection.this.loggedIn = true;

                // now kick off a background task to get the list of MultiSession items
                // that are currently running.
                GatewayGetSessionsTask sessionsTask = new GatewayGetSessionsTask();
                // True tells the sessions task to resume running sessions and then load the item
                // list.
                sessionsTask.execute(true);
            }
            else {

                // This covers the 200-but-no-user case above, which would otherwise fall through
                // to the generic gateway error text.
                if (failureStringId == -1)
                    failureStringId = R.string.gateway_error_login_failed;
                    
                // rip down the progress dialog
                GatewayConnection.this.appView.hideProgressDlg();
                
                // swap back to the main view
                GoGlobalActivity.mainActivity.returnFromGateway();
                
                // Display the error dialog
                GatewayConnection.this.showErrorDlg(this.failureStringId, this.failureResponse, this.exceptionString);
            }
        }

        @Override
        protected void onCancelled(Boolean result)
        {
            // not much to do here.
        }
    }


    //
    // Task used to get the list of available items from the Gateway.
    //
    private class GatewayGetItemsTask extends AsyncTask<String, Void, Boolean> {

        int failureStringId = -1;
        int failureResponse = -1;
        String exceptionString = null;


        @Override
        protected void onPreExecute() {
            
            // Change the text on the progress dialog to say that we're getting the list of items
            // from the gateway.
            GatewayConnection.this.appView.setProgressDlgText(GoGlobalActivity.mainActivity.getResources()
                .getString(R.string.connecting_gateway_apps));
        }


        @Override
        protected Boolean doInBackground(String... params) {

            Boolean success = false;

            HttpResponse httpresponse = null;
        
            String url = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port + "/go-global/web/getAllPortalItems";
            
            AndroidHttpClient httpClient = getHttpClient();

            try {

                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                post.setHeader("gg_userinstanceid", portalId);
                
                httpresponse = httpClient.execute(post, localContext);
                
                // Make sure that the status was ok before continuing
                if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    
                    HttpEntity httpentity = httpresponse.getEntity();
                    
                    InputStream xmlStream = httpentity.getContent();
    
                    if (xmlStream != null) {
                        
                        // Parse the XML into a nodelist
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(xmlStream);
                        
                        // grab the node defining the full list of items, and iterate through it
                        Node listOfItemsNode = doc.getElementsByTagName("items").item(0);
                        NodeList childNodes = listOfItemsNode.getChildNodes();
                        for (int i=0; i < childNodes.getLength(); i++) {
                            Node node = childNodes.item(i);
                            
                            if (node.getNodeName().compareToIgnoreCase("iconList") == 0) {
                                // decode the icon list into a bitmap collection
                                NodeList iconListNodes = node.getChildNodes();
                                for  (int j = 0; j<iconListNodes.getLength(); j++) {                            
                                    PortalIcon portalIcon = new PortalIcon();
                                    Node iconItem = iconListNodes.item(j);
                                    NodeList innerNl = iconItem.getChildNodes();
                                    for  (int k = 0; k<innerNl.getLength(); k++) {
                                        Node elemNode = innerNl.item(k);
                                        if (elemNode.getNodeName().compareTo("size") == 0)
                                            portalIcon.size = elemNode.getChildNodes().item(0).getNodeValue();
                                        else if (elemNode.getNodeName().compareTo("id") == 0)
                                            portalIcon.id = elemNode.getChildNodes().item(0).getNodeValue();
                                        else if (elemNode.getNodeName().compareTo("hostId") == 0)
                                            portalIcon.hostid = elemNode.getChildNodes().item(0).getNodeValue();
                                        else if (elemNode.getNodeName().compareTo("base64Encoded") == 0) {
                                            String base64String = elemNode.getChildNodes().item(0).getNodeValue();

                                            portalIcon.icon = CreateIcon(base64String, false);
                                        }
                                    }
                                    // The icon is added even when its bitmap could not be decoded,
                                    // in which case icon stays null.
                                    GatewayConnection.this.portalIconList.add(portalIcon);
                                }
                            }
                            else if (node.getNodeName().compareToIgnoreCase("item") == 0) {
                                // an item is being offered, add it to the list
                                NodeList itemNodes = node.getChildNodes();
                                for  (int j = 0; j<itemNodes.getLength(); j++) {
                                    NamedNodeMap attrs = itemNodes.item(j).getAttributes();
                                    
                                    Node itemTypeNode = attrs.getNamedItem("type");
                                              
                                    // Only publishedItemShortcut entries become PortalItems, and
                                    // other types are skipped. Every attribute read below must be
                                    // present. A missing one throws, and the catch then reports
                                    // the whole fetch as failed.
                                    if (itemTypeNode.getNodeValue().compareToIgnoreCase("publishedItemShortcut") == 0)
                                    {
                                        PortalItem portalItem = new PortalItem();
                                        
                                        portalItem.fileType = attrs.getNamedItem("fileType").getNodeValue();
                                        portalItem.groupId = attrs.getNamedItem("groupId").getNodeValue();
                                        portalItem.groupName = attrs.getNamedItem("groupName").getNodeValue();
                                        portalItem.hostName = attrs.getNamedItem("hostName").getNodeValue();
                                        portalItem.iconListId = attrs.getNamedItem("iconListId").getNodeValue();
                                        portalItem.iconThumbnailId = attrs.getNamedItem("iconThumbnailId").getNodeValue();
                                        portalItem.iconTileId = attrs.getNamedItem("iconTileId").getNodeValue();
                                        portalItem.id = attrs.getNamedItem("id").getNodeValue();
                                        portalItem.itemUrl = attrs.getNamedItem("itemUrl").getNodeValue();
                                        portalItem.type = itemTypeNode.getNodeValue();
                                        portalItem.name = attrs.getNamedItem("name").getNodeValue();
                                        portalItem.authenticated = false;
                                        
                                        GatewayConnection.this.portalItems.add(portalItem);
                                    }
                                }
                            }
                        }
                        
                        
                        // match up the icons with the items
                        for (int j=0; j<GatewayConnection.this.portalItems.size(); j++) {
                            PortalItem portalItem = GatewayConnection.this.portalItems.get(j);
                            
                            for (int i=0; i<GatewayConnection.this.portalIconList.size(); i++) {
                                PortalIcon portalIcon = GatewayConnection.this.portalIconList.get(i);
                                if (portalIcon.id.compareTo(portalItem.iconTileId) == 0) {
                                    portalItem.icon = portalIcon.icon;
                                    break;
                                }
                            }
                        }
                        
                        success = true;



                    }
                } else {
                    this.failureStringId = R.string.gateway_error_getitems_failed;
                    this.failureResponse = httpresponse.getStatusLine().getStatusCode();
                }
            }
            catch (Exception e) {
                this.failureStringId = R.string.gateway_error_getitems_exception;
                this.exceptionString = e.getMessage();
            }
            
            consumeEntity(httpresponse);

            httpClient.close();
        
            return success;
        }


        protected void onPostExecute(Boolean success)
        {
            if (success) {
                
                // Now that we've got the list of items to display, add all of the
                // icons to the Applications View.
                for (int j=0; j<GatewayConnection.this.portalItems.size(); j++) {
                    PortalItem portalItem = GatewayConnection.this.portalItems.get(j);

                    GatewayConnection.this.appView.addApplication(portalItem);
                }
                
                // the applications view is up, so hide its progress dialog.
                GatewayConnection.this.appView.hideProgressDlg();
            }
            else {
                // the applications view is up, so hide its progress dialog.
                GatewayConnection.this.appView.hideProgressDlg();
                
                // swap back to the main view
                GoGlobalActivity.mainActivity.returnFromGateway();
                
                // Display the error dialog
                GatewayConnection.this.showErrorDlg(this.failureStringId, this.failureResponse, this.exceptionString);
            }
        }
        
        @Override
        protected void onCancelled(Boolean result)
        {
            // not much to do here.
        }
    }


    //
    // Task used to get the list of currently active sessions, and then
    // either resume or close them one by one.
    //
    private class GatewayGetSessionsTask extends AsyncTask<Boolean, Void, Boolean> {

        Boolean bConnect;

        int failureStringId = -1;
        int failureResponse = -1;
        String exceptionString = null;

        @Override
        protected void onPreExecute() {

            // temporarily remove the Task View
            GatewayConnection.this.appView.removeTaskView();

            // Change the text on the progress dialog to say that we're getting the list of sessions
            // from the gateway.
            GatewayConnection.this.appView.setProgressDlgText(GoGlobalActivity.mainActivity.getResources()
                .getString(R.string.connecting_gateway_sessions));

            // launch the resumed sessions in the background
            GoGlobalActivity.mainActivity.launchSessionInBackground = true;
        }

        @Override
        protected Boolean doInBackground(Boolean... connect) {

            Boolean success = false;

            // Kept in a field so that onPostExecute can pick the next step. True comes from a
            // successful login (resume, then load items). False comes from logout(true) (close,
            // then release the user).
            bConnect = connect[0];

            HttpResponse httpresponse = null;
        
            String url = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port + "/go-global/web/host/getSessions";
            
            AndroidHttpClient httpClient = getHttpClient();

            try {

                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                post.setHeader("gg_userinstanceid", portalId);
                
                httpresponse = httpClient.execute(post, localContext);
                
                // Make sure that the status was ok before continuing
                if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    
                    HttpEntity httpentity = httpresponse.getEntity();
                    
                    InputStream xmlStream = httpentity.getContent();
    
                    if (xmlStream != null) {

                        
                        // Parse the XML into a nodelist
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(xmlStream);
                        NodeList sessionList = doc.getElementsByTagName("session");
                        
                        // getElementsByTagName matches <session> elements at any depth in the
                        // document, in document order.
                        for (int i=0; i < sessionList.getLength(); i++) {
                            Node sessionNode = sessionList.item(i);
                            
                            NamedNodeMap sessionAttrs = sessionNode.getAttributes();
                            
                            // A session without a hostid or id attribute throws, which ends the
                            // loop. Sessions already resumed or closed stay that way.
                            final String hostId = sessionAttrs.getNamedItem("hostid").getNodeValue();
                            final String sessionId = sessionAttrs.getNamedItem("id").getNodeValue();
                            
                            if (bConnect) {
                                
                                // instead of closing the session, resume it by launching it
                                // on a background thread, and block until the lock is opened again.
                                GatewayConnection.this.suspendedSessionsLock.close();
                                
                                // cloudLaunchHost does blocking network work and posts
                                // connect2GatewayHost to the UI thread. It runs on its own thread
                                // so that this task thread is free to wait on the lock.
                                new Thread(new Runnable() { 
                                    public void run() { 
                                        // a failed resume starts no session, so nothing else opens the lock
                                        if (!GatewayConnection.this.cloudLaunchHost(hostId, sessionId).success)
                                            GatewayConnection.this.suspendedSessionsLock.open();
                                    }
                                }).start();
                                
                                // Sessions are resumed one at a time. This wait returns only after
                                // suspendedSessionsLock is opened. The launcher thread opens it
                                // only when cloudLaunchHost fails. After a successful launch
                                // nothing in this class opens it, so the loop waits until another
                                // holder of the lock opens it.
                                GatewayConnection.this.suspendedSessionsLock.block();
                            }
                            else {
                                // Close down the session.
                                cloudCloseHost(hostId, sessionId);
                            }
                        }
                    }

                    // Success is set for any 200 response, including one with no <session>
                    // elements or no content stream. In those cases the task just moves on to the
                    // next step.
                    success = true;
                } else {
                    this.failureStringId = R.string.gateway_error_getsessions_failed;
                    this.failureResponse = httpresponse.getStatusLine().getStatusCode();
                }
            }
            catch (Exception e) {
                this.failureStringId = R.string.gateway_error_getsessions_exception;
                this.exceptionString = e.getMessage();
            }
            
            consumeEntity(httpresponse);

            httpClient.close();
        
            return success;
        }

        protected void onPostExecute(Boolean success)
        {
            if (success)
            {
                // bring the Task View back, and stop launching sessions in the background.
                GatewayConnection.this.appView.restoreTaskView();

                GoGlobalActivity.mainActivity.launchSessionInBackground = false;

                if (bConnect) {

                    // Kick off a task to get the list of available items.
                    GatewayGetItemsTask itemTask = new GatewayGetItemsTask();
                    itemTask.execute();
                }
                else {

                    // kick off a background task to release the user on the Gatway, and return
                    // back from the gateway
                    
                    GatewayLogoutTask logoutTask = new GatewayLogoutTask();
                    logoutTask.execute();
                }
            }
            else {
                // the applications view is up, so hide its progress dialog.
                GatewayConnection.this.appView.hideProgressDlg();
                
                // swap back to the main view
                GoGlobalActivity.mainActivity.returnFromGateway();
                
                // Display the error dialog
                GatewayConnection.this.showErrorDlg(this.failureStringId, this.failureResponse, this.exceptionString);
            }
        }
        
        @Override
        protected void onCancelled(Boolean result)
        {
            // not much to do here.
        }
    }


    //
    // Task used to logging out of the Gateway.
    //
    private class GatewayLogoutTask extends AsyncTask<String, Void, Boolean> {

        int failureStringId = -1;
        int failureResponse = -1;
        String exceptionString = null;

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean success = false;

            HttpResponse httpresponse = null;
        
            String url = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port + "/go-global/web/releasePortalUser";
            
            AndroidHttpClient httpClient = getHttpClient();

            try {
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                post.setHeader("gg_userinstanceid", portalId);
                
                httpresponse = httpClient.execute(post, localContext);
                
                if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    
                    // mark that we're no longer logged in.
                    portalId = null;
                    
                    success = true;
                } else {
                    this.failureStringId = R.string.gateway_error_logout_failed;
                    this.failureResponse = httpresponse.getStatusLine().getStatusCode();
                }
            }
            catch (Exception e) {
                this.failureStringId = R.string.gateway_error_logout_exception;
                this.exceptionString = e.getMessage();
            }
            
            consumeEntity(httpresponse);
            
            httpClient.close();
                
            return success;
        }

        protected void onPostExecute(Boolean success)
        {
            // The view returns from the gateway only after a successful release. A failure shows
            // only the error dialog.
            if (success) {
                // returnback to the Connect Views
                GoGlobalActivity.mainActivity.returnFromGateway();
            }
            else {
                // Display the error dialog
                GatewayConnection.this.showErrorDlg(this.failureStringId, this.failureResponse, this.exceptionString);
            }
        }

        @Override
        protected void onPreExecute() {
            // No pre-work to be done
        }

        @Override
        protected void onCancelled(Boolean result)
        {
            // not much to do here.
        }
    }


    //
    // Task used to get the connection information needed to launch a specific host.
    //
    private class GatewayLaunchHostTask extends AsyncTask<String, Void, Boolean> {

        GatewayHostResult result = null;

        @Override
        protected void onPreExecute() {
            // No pre-work to be done
        }

        @Override
        protected Boolean doInBackground(String... params) {
            
            String hostId = params[0];
            String sessionId = params[1];

            this.result = cloudLaunchHost(hostId, sessionId);

            // cloudLaunchHost always returns a result object, so result.success is the task
            // outcome.
            return this.result.success;
        }
        
        protected void onPostExecute(Boolean success) {

            // If it failed, then bring up the error dialog
            if (!success) {

                // Falls back to the generic message if no result was recorded.
                if (this.result != null)
                    GatewayConnection.this.showErrorDlg(this.result.failureStringId, this.result.failureResponse, this.result.exceptionString);
                else
                    GatewayConnection.this.showErrorDlg(-1, -1, null);
            }
        }
        
        @Override
        protected void onCancelled(Boolean result)
        {
            // not much to do here.
        }
    }
    
    /**
     * Runs its network call on the calling thread, so it must not be called on the UI thread. Its
     * callers are GatewayLaunchHostTask and the resume thread in GatewayGetSessionsTask. Success
     * means only that a connect was posted to the UI thread, not that the host connection
     * succeeded. A missing hostAddr, authority or credentials element throws and is reported as
     * gateway_error_launchhost_exception. A null stream leaves success false with no string id, so
     * the generic message is shown.
     */
    private GatewayHostResult cloudLaunchHost(String _hostId, String _sessionId) {
        
        HttpResponse httpresponse = null;

        GatewayHostResult result = new GatewayHostResult();
        result.success = false; 
        result.failureStringId = -1;
        result.failureResponse = -1;
        result.exceptionString = null;

        // contruct the url to send the connect request to.
        String url = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port + "/go-global/web/ws/connectClient";

        AndroidHttpClient httpClient = getHttpClient();

        try {
            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type","application/x-www-form-urlencoded");
            post.setHeader("gg_userinstanceid", portalId);
            post.setHeader("gg_loginWorkspace","");
            post.setHeader("gg_sessionid", _sessionId);
            post.setHeader("gg_hostid", _hostId);

            httpresponse = httpClient.execute(post, localContext);
            
            int statusCode = httpresponse.getStatusLine().getStatusCode();
            
            if (statusCode == HttpStatus.SC_OK) {
                
                HttpEntity httpentity = httpresponse. getEntity();

                InputStream xmlStream = httpentity.getContent();

                if (xmlStream != null) {

                    // Parse the result
                    final GatewayHostData data = new GatewayHostData();
                    
                    // Parse the XML into a nodelist
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(xmlStream);
                    
                    data.hostId = new String(_hostId);
                    data.sessionId = new String(_sessionId);

                    // pull the connection details out of the response
                    Node hostAddrNode = doc.getElementsByTagName("hostAddr").item(0);
                    Node hostAddrChildNode = hostAddrNode.getChildNodes().item(0);
                    data.hostAddr = new String(hostAddrChildNode.getNodeValue());

                    Node authorityNode = doc.getElementsByTagName("authority").item(0);
                    Node authorityChildNode = authorityNode.getChildNodes().item(0);
                    data.hostAuthority = new String(authorityChildNode.getNodeValue());

                    Node credentialsNode = doc.getElementsByTagName("credentials").item(0);
                    Node credentialsChildNode = credentialsNode.getChildNodes().item(0);
                    data.hostCredentials = new String(credentialsChildNode.getNodeValue());

                    // Unlike GatewayLaunchItemTask, this connectClient response is not read for an
                    // item path, and the path is left empty.
                    data.itemPath = new String("");
                    data.port = new String("491");
                        
                    // perform the connect to the host
                    GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() { 
                        public void run() { 
                            GoGlobalActivity.mainActivity.connect2GatewayHost(data);
                        }
                    });

                    result.success = true;
                }
            } else {
                result.failureStringId = R.string.gateway_error_launchhost_failed;
                result.failureResponse = httpresponse.getStatusLine().getStatusCode();
            }
        }
        catch (Exception e) {
            result.failureStringId = R.string.gateway_error_launchhost_exception;
            result.exceptionString = e.getMessage();
        }
        
        consumeEntity(httpresponse);
        
        httpClient.close();
            
        return result;
    }

    //
    // Ask the gateway to destroy the given host session.
    //
    private GatewayHostResult cloudCloseHost(String _hostId, String _sessionId) {
        
        HttpResponse httpresponse = null;

        GatewayHostResult result = new GatewayHostResult();
        result.success = false; 
        result.failureStringId = -1;
        result.failureResponse = -1;
        result.exceptionString = null;

        String url = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port + "/go-global/web/host/destroyHostSession";

        AndroidHttpClient httpClient = getHttpClient();

        try {
            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type","application/x-www-form-urlencoded");
            post.setHeader("gg_userinstanceid", portalId);
            post.setHeader("gg_hostid", _hostId);
            post.setHeader("gg_sessionid", _sessionId);

            httpresponse = httpClient.execute(post, localContext);
            
            int statusCode = httpresponse.getStatusLine().getStatusCode();
            
            if (statusCode == HttpStatus.SC_OK) {
                result.success = true;
            } else {
                result.failureStringId = R.string.gateway_error_closehost_failed;
                result.failureResponse = statusCode;
            }
        }
        catch (IOException e) {
            result.failureStringId = R.string.gateway_error_closehost_exception;
            result.exceptionString = e.getMessage();
        }
        
        consumeEntity(httpresponse);
        
        httpClient.close();
            
        return result;
    }




    private class GatewayLaunchItemTask extends AsyncTask<String, Void, Boolean> {

        GatewayHostData data = new GatewayHostData();

        int failureStringId = -1;
        int failureResponse = -1;
        String exceptionString = null;

        @Override
        protected void onPreExecute() {
            // No pre-work to be done
        }

        @Override
        protected Boolean doInBackground(String... params) {
            
            String _itemId = params[0];
            Boolean success = false;
            
            HttpResponse httpresponse = null;
        
            String url = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port + "/go-global/web/launchPublishedItem";
            
            AndroidHttpClient httpClient = getHttpClient();

            try {
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type","application/x-www-form-urlencoded");
                post.setHeader("gg_userinstanceid", portalId);
                post.setHeader("gg_itemid",_itemId);
                post.setHeader("gg_createconnectionurl","true");

                httpresponse = httpClient.execute(post,localContext);
                
                int statusCode = httpresponse.getStatusLine().getStatusCode();
                
                if (statusCode == HttpStatus.SC_OK) {
                    
                    HttpEntity httpentity = httpresponse. getEntity();

                    InputStream xmlStream = httpentity.getContent();

                    if (xmlStream != null) {

                        // Parse the result
                        
                        // Parse the XML into a nodelist
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(xmlStream);
                        
                        // pull the connection details out of the response
                        Node hostIdNode = doc.getElementsByTagName("hostid").item(0);
                        Node hostIdChildNode = hostIdNode.getChildNodes().item(0);
                        this.data.hostId = new String(hostIdChildNode.getNodeValue());

                        Node sessionIdNode = doc.getElementsByTagName("sessionid").item(0);
                        Node sessionIdChildNode = sessionIdNode.getChildNodes().item(0);
                        this.data.sessionId = new String(sessionIdChildNode.getNodeValue());

                        Node hostAddrNode = doc.getElementsByTagName("hostAddr").item(0);
                        Node hostAddrChildNode = hostAddrNode.getChildNodes().item(0);
                        this.data.hostAddr = new String(hostAddrChildNode.getNodeValue());

                        Node authorityNode = doc.getElementsByTagName("authority").item(0);
                        Node authorityChildNode = authorityNode.getChildNodes().item(0);
                        this.data.hostAuthority = new String(authorityChildNode.getNodeValue());

                        Node credentialsNode = doc.getElementsByTagName("credentials").item(0);
                        Node credentialsChildNode = credentialsNode.getChildNodes().item(0);
                        this.data.hostCredentials = new String(credentialsChildNode.getNodeValue());

                        // itempath is required. If the element is missing, the exception fails the
                        // whole launch with gateway_error_launchitem_exception.
                        Node itempathNode = doc.getElementsByTagName("itempath").item(0);
                        Node itempathChildNode = itempathNode.getChildNodes().item(0);
                        this.data.itemPath = new String(itempathChildNode.getNodeValue());


                        this.data.port = new String("491");
                        
                        success = true;
                    }
                } else {
                    this.failureStringId = R.string.gateway_error_launchitem_failed;
                    this.failureResponse = httpresponse.getStatusLine().getStatusCode();
                }
            }
            catch (Exception e) {
                this.failureStringId = R.string.gateway_error_launchitem_exception;
                this.exceptionString = e.getMessage();
            }
            
            consumeEntity(httpresponse);
            
            httpClient.close();
                
            return success;
        }

        protected void onPostExecute(Boolean success) {

            // Connect on success, otherwise bring up the error dialog
            if (success)
                GoGlobalActivity.mainActivity.connect2GatewayHost(this.data);
            else
                GatewayConnection.this.showErrorDlg(this.failureStringId, this.failureResponse, this.exceptionString);
        }
        
        @Override
        protected void onCancelled(Boolean result)
        {
            // not much to do here.
        }
    }


    //
    // Convert the base64 encoded icon, if possible, to a bitmap.
    //
    private Bitmap CreateIcon(String base64String, boolean recursed) {
        
        Bitmap icon = null;

        // Base64.decode throws IllegalArgumentException on malformed input. The exception is not
        // caught here, so it reaches the catch in GatewayGetItemsTask and fails the whole item
        // fetch rather than just this icon.
        byte[] iconBytes = Base64.decode(base64String, Base64.DEFAULT);
        icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
        
        if (icon != null) {
            // if we had success, then return the icon
            return icon;
        }

        // If we couldn't create the bitmap, treat the decoded bytes as a base64 string
        // and try once more.  If we still can't get it, return the failure back up.
        if (!recursed) {
            // The second pass handles an icon whose decoded bytes are themselves base64 text. The
            // bytes are read as a string in the platform default charset and decoded again. The
            // recursed flag allows exactly one retry, so bad data ends in null rather than endless
            // recursion.
            base64String = new String(iconBytes);
            icon = CreateIcon(base64String, true);
            return icon;
        }
        
        return null;
    }

    //
    // Bring up an error dialog with the given string ID
    //
    private void showErrorDlg(int stringId, int responseCode, String exceptionMsg)
    {
        String errMsg = GoGlobalActivity.mainActivity.getResources().getString(R.string.gateway_error_msg);
        
        // -1 means unset for both the string id and the response code. The message is built as
        // "text : code : exception". For example, a login that returns 401 gives "<login failed
        // text> : 401".
        if (stringId != -1)
            errMsg = GoGlobalActivity.mainActivity.getResources().getString(stringId);
        
        if (responseCode != -1)
            errMsg += " : " + responseCode;
        
        if (exceptionMsg != null)
            errMsg += " : " + exceptionMsg;

        
        // AlertDialog must be built and shown on the UI thread. This branch handles callers
        // already on it, such as onPostExecute, and the other branch posts the same dialog from
        // any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // we're running in the main UI thread, so just bring up the dialog
            AlertDialog.Builder adb = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
            adb.create();
            adb.setNeutralButton(
                GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss), 
                new DialogInterface.OnClickListener() {
                    // The neutral button dismisses the dialog by itself, so the listener has no
                    // work to do.
                    public void onClick(DialogInterface di, int i) { }
                }
            );
            adb.setMessage(errMsg);
            adb.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.gateway_error));
            adb.show();
        }
        else {
            // we're in a thread other than the main UI thread, so post the
            // dialog to the UI thread.
            final String finalErrorMessage = errMsg;
            GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder adb = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
                    adb.create();
                    adb.setNeutralButton(
                        GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss), 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) { }
                        }
                    );
                    adb.setMessage(finalErrorMessage);
                    adb.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.gateway_error));
                    adb.show();
                }
            });
        }
    }
    
}
