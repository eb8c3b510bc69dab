/*
 * Wraps single-account MSAL sign-in and a Microsoft Graph client so callers can create, upload,
 * update, delete, download and list items in the OneDrive app folder. Each file operation first
 * blocks in getAccessTokenSync for a silently acquired token, then hands it to the inner
 * GraphClient, which stores it so that authenticateRequest can attach it to every Graph request.
 * The MSAL client arrives asynchronously from the constructor, so authClient must exist before
 * sign-in, refresh or any file call. Log text from every path goes into the lock-guarded messages
 * and errors lists, which callers empty with drainMessages and drainErrors.
 */
package app.cloud;

import android.app.Activity;
import android.content.Context;

import com.ralvetix.Beta.R;
import com.ralvetix.FLM.Cloud.OneDriveFile;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ChunkedUploadProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.BaseItem;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.DriveItemUploadableProperties;
import com.microsoft.graph.models.extensions.Folder;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.UploadSession;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionRequest;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveItemDeltaCollectionRequest;
import com.microsoft.graph.requests.extensions.IDriveItemDeltaCollectionRequestBuilder;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OneDriveClient {
    /* Microsoft Graph scopes */
    public String[] scopes = {"email", "User.Read", "Files.ReadWrite.AppFolder"};
    /**
     * Null until the creation callback in the constructor fires; refreshToken, getAccessTokenSync,
     * signIn and signOut dereference it directly.
     */
    public ISingleAccountPublicClientApplication authClient;
    /**
     * Guards errors and messages; every add and every drain holds it.
     */
    public Lock lock;
    public List<String> errors;
    public List<String> messages;
    /**
     * Inner-class instance that reads and writes this object's email, appRootName and selectFields
     * and logs through logMessage.
     */
    public GraphClient graphClient;
    /**
     * Written by the fetchUserEmail callbacks: mail, else userPrincipalName, or "" on failure.
     */
    public String email = "";
    /**
     * Set by fetchAppRootName; null when that lookup failed, which makes listFiles return null for
     * the root.
     */
    public String appRootName = null;
    public Activity activity;
    /**
     * Passed to select on the children and delta requests so only these properties come back for
     * each item.
     */
    public String selectFields = "id,name,parentReference,folder,file";
    /**
     * True after a successful sign-in or silent refresh; false after a sign-in error or signOut.
     */
    public boolean signedIn = false;

    /**
     * Creation of the MSAL client is asynchronous, so the constructor returns before authClient is
     * set. A creation failure is logged as a message, not an error.
     */
    public OneDriveClient(Context context,
                          Activity activity){

        this.errors = new ArrayList<>();
        this.messages = new ArrayList<>();
        this.lock = new ReentrantLock();
        this.activity = activity;
        // GraphClient needs no token to be built; one is stored only when an operation runs.
        this.graphClient = new GraphClient();
        PublicClientApplication.createSingleAccountPublicClientApplication(context, R.raw.msal_config,
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        authClient = application;
                    }
                    @Override
                    public void onError(MsalException exception) {
                        logMessage(exception.getMessage(), false);
                    }
                });
    }

    /**
     * Creates a new subfolder
     * @param subfolderName name of the new subfolder
     * @param parentFolderId ID of the parent folder
     * @return new OneDrive folder, or {@code null} if it fails
     */
    public OneDriveFile createFolder(String subfolderName, String parentFolderId)
    {
        // A null token means silent acquisition failed or was cancelled; Graph is then never
        // called.
        String accessToken = this.getAccessTokenSync();
        if(accessToken == null) return null;
        return this.graphClient.createFolder(accessToken, subfolderName, parentFolderId);
    }

    /**
     * Uploads a new file
     * @param fileName name of the file
     * @param parentFolderId ID of the parent folder
     * @param localFilePath path of the local file
     * @return new OneDrive file, or {@code null} if it fails
     */
    public OneDriveFile uploadFile(String fileName, String parentFolderId, String localFilePath)
    {
        String accessToken = this.getAccessTokenSync();
        if(accessToken == null) return null;
        // A new file is addressed by name under its parent.
        return this.graphClient.uploadFile(accessToken, fileName, parentFolderId, localFilePath);
    }

    /**
     * Deletes a file; the trash argument is ignored.
     * @param fileId ID of the file to delete
     * @param trash ignored
     * @return {@code true} if the deletion was successful,
     * otherwise {@code false}
     */
    public boolean deleteFile(String fileId, boolean trash) {
        // The trash flag is not passed on; GraphClient.deleteFile always issues a plain DELETE.
        String accessToken = getAccessTokenSync();
        if (accessToken == null) return false;
        return graphClient.deleteFile(accessToken, fileId);
    }

    /**
     * Downloads a OneDrive file
     * @param fileId OneDrive file's ID
     * @param localFilePath path of the local file
     * @return {@code true} if the download was successful,
     * otherwise {@code false}
     */
    public boolean downloadFile(String fileId,
                                String localFilePath){
        // Returns false without touching the local path when no token could be had.
        String accessToken = this.getAccessTokenSync();
        if(accessToken == null) return false;
        return this.graphClient.downloadFile(accessToken, fileId, localFilePath);
    }

    public String getEmail()
    {
        // email can become null when the user has no mail and no principal name; "" is returned
        // instead.
        return this.email != null ? this.email : "";
    }

    /**
     * Lists the children of a folder, or the changes under the app root
     * when no folder is given
     * @param folderId ID of the folder, or {@code null}/empty for the app root
     * @return list of files, or {@code null} if it fails
     */
    public List<OneDriveFile> listFiles(String folderId) {
        String accessToken = this.getAccessTokenSync();
        if(accessToken == null) return null;
        if (folderId == null || folderId.isEmpty())
        {
            // Runs synchronously and sets appRootName, which is read on the next line and by every
            // OneDriveFile built in the delta listing.
            this.graphClient.fetchAppRootName(accessToken);
            // With no root name the delta listing is skipped and null is returned, the same as a
            // listing failure.
            return this.appRootName != null? this.graphClient.listRecentChanges(accessToken): null;
        }
        else return this.graphClient.listChildren(accessToken, folderId);
    }

    /**
     * Get logged messages
     * @return list of logged messages
     */
    public List<String> drainMessages(){
        List<String> result;
        this.lock.lock();
        // Copy and clear happen under one lock, so a message logged concurrently lands either in
        // this result or in the next drain, never in neither.
        result = new ArrayList<>(this.messages);
        this.messages.clear();
        this.lock.unlock();

        return result;
    }

    /**
     * Get logged errors
     * @return list of logged errors
     */
    public List<String> drainErrors(){

        List<String> result;
        this.lock.lock();
        result = new ArrayList<>(this.errors);
        this.errors.clear();
        this.lock.unlock();

        return result;
    }

    public boolean isSignedIn()
    {
        // Reflects only the last sign-in, refresh or sign-out callback; it does not check the
        // token.
        return this.signedIn;
    }

    public void refreshToken()
    {
        // The default authority from the MSAL configuration is used for the silent request.
        String authority = authClient.getConfiguration().getDefaultAuthority().getAuthorityURL().toString();

        // Fire-and-forget: the method returns at once, and a success marks the user signed in and
        // refetches the email.
        authClient.acquireTokenSilentAsync(this.scopes, authority, new AuthenticationCallback() {
            @Override
            public void onCancel() {

            }
            @Override
            public void onError(MsalException exception) {
                logMessage(exception.getMessage(), false);
            }
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                signedIn = true;
                graphClient.fetchUserEmail(authenticationResult.getAccessToken());
            }
        });
    }

    /* Requests a token and waits until the request completes */
    public final String getAccessTokenSync() {

        // One-element arrays let the anonymous callback write results that this method reads after
        // waiting.
        final String[] accessToken = {null};
        final boolean[] done = {false};
        // Same authority and scopes as refreshToken, but here the caller blocks for the result.
        String authority = this.authClient.getConfiguration().getDefaultAuthority().getAuthorityURL().toString();
        authClient.acquireTokenSilentAsync(this.scopes, authority, new AuthenticationCallback() {
            @Override
            public void onCancel() {
                // Cancellation ends the wait with accessToken still null.
                done[0] = true;
            }
            @Override
            public void onError(MsalException exception) {
                logMessage(exception.getMessage(), false);
                // done is set after logging so the waiting loop ends with a null token.
                done[0] = true;
            }
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                accessToken[0] = authenticationResult.getAccessToken();
                done[0] = true;
            }
        });
        // Polls every 100 ms until one of the three callbacks sets done. If the sleep is
        // interrupted, the loop ends and whatever accessToken holds at that moment is returned.
        try
        {
            while (!done[0]) Thread.sleep(100);
        }
        catch (Exception e)
        {

        }
        return accessToken[0];
    }

    /**
     * Log message/error shared by the client
     * @param message string containing the message to log
     * @param isError when {@code true} the string contains an error message,
     *                otherwise it contains an information message
     */
    public void logMessage(String message,
                           boolean isError){

        // isError picks the list: true goes to errors, false to messages.
        this.lock.lock();
        if(isError)
            this.errors.add(message);
        else
            this.messages.add(message);
        this.lock.unlock();
    }

    public void signIn()
    {
        // Interactive sign-in on the stored activity with no login hint; the result arrives only
        // through the callbacks.
        authClient.signIn(this.activity, null, this.scopes, new AuthenticationCallback() {
            @Override
            public void onCancel() {

            }
            @Override
            public void onError(MsalException exception) {
                // Logs one error line for display and the MSAL detail as a plain message.
                signedIn = false;
                logMessage("Failed to sign in to OneDrive", true);
                logMessage(exception.getMessage(), false);
            }

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                signedIn = true;
                // The access token from sign-in is used right away to look up the user's email.
                graphClient.fetchUserEmail(authenticationResult.getAccessToken());
            }
        });
    }

    public void signOut()
    {
        try
        {
            // The flag is cleared before calling MSAL, so the client reads as signed out even if
            // signOut throws; any exception is swallowed.
            this.signedIn = false;
            authClient.signOut();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Update a OneDrive file
     * @param fileId OneDrive file's ID
     * @param localFile local file path
     * @return updated OneDrive file, or {@code null} if it fails
     */
    public OneDriveFile updateFile(String fileId,
                          String localFile) {
        // Same token gate as the other file operations; null when no token is available.
        String accessToken = this.getAccessTokenSync();
        if(accessToken == null) return null;
        return this.graphClient.updateFile(accessToken, fileId, localFile);
    }

    /* Helper class for interacting with Microsoft Graph */
    public class GraphClient implements IAuthenticationProvider {
        public String accessToken = null;
        public IGraphServiceClient graphService;

        public GraphClient()
        {
            // The builder receives this object as provider; requests made before any token is
            // stored carry "Bearer null".
            this.graphService =
                    GraphServiceClient
                            .builder()
                            .authenticationProvider(this)
                            .buildClient();
            // The graph.serviceRoot system property points requests at another service root (such
            // as the replacement in stubs/graphservice); without it Graph's own address stays.
            String serviceRoot = System.getProperty("graph.serviceRoot");
            if (serviceRoot != null) this.graphService.setServiceRoot(serviceRoot);
        }

        public OneDriveFile createFolder(String accessToken, String childName, String parentId)
        {
            // Must be set before the request below, since authenticateRequest reads this field.
            this.accessToken = accessToken;

            DriveItem createdFolder;

            DriveItem newFolder = new DriveItem();
            newFolder.name = childName;
            // An empty Folder facet marks the new DriveItem as a folder rather than a file.
            newFolder.folder = new Folder();
            try {
                // Synchronous POST to the parent's children collection; any exception is logged as
                // a message and yields null.
                createdFolder = this.graphService.me().drive().items(parentId).children()
                        .buildRequest().post(newFolder);
            }
            catch (Exception e)
            {
                logMessage(e.getMessage(), false);
                return null;
            }
            return new OneDriveFile(createdFolder);
        }

        public boolean downloadFile(String accessToken,
                                    String fileId,
                                    String localFile) {

            // Stored before the content request opens its stream.
            this.accessToken = accessToken;
            // Data is copied in 4096-byte reads until read returns -1; both streams close on
            // every path.
            try (OutputStream outputStream = new FileOutputStream(localFile);
                 InputStream inputStream = this.graphService.me().drive().items(fileId)
                        .content().buildRequest().get()) {
                int nRead;
                byte[] data = new byte[4096];
                while ((nRead = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, nRead);
                }
            }
            catch (Exception e)
            {
                // Failures opening the local file, fetching content or copying all end here.
                logMessage(e.getMessage(), false);
                return false;
            }
            return true;
        }

        /**
         * Fetches the folder's children page by page: each page is requested with a callback, and
         * the loop below waits until the callback signals. Only a run that reaches the last page
         * without any failure returns the list; otherwise null.
         */
        public List<OneDriveFile> listChildren(String accessToken, String driveItemId)
        {
            this.accessToken = accessToken;
            // ok is set only when a page reports no next page.
            final boolean[] ok = {false};
            final boolean[] nextPageIsHere = {false};
            final List<OneDriveFile>[] files = new List[]{new ArrayList<OneDriveFile>()};

            // Holds the request for the next page, or null to stop the loop.
            final IDriveItemCollectionRequest[] nextPageRequest = {null};

            ICallback<IDriveItemCollectionPage> getFileListHandler = new ICallback<IDriveItemCollectionPage>(){

                void handlePage(IDriveItemCollectionPage itemCollectionPage)
                {
                    OneDriveFile newFile;
                    for (DriveItem item: itemCollectionPage.getCurrentPage())
                    {
                        try
                        {
                            newFile = new OneDriveFile(item);
                            files[0].add(newFile);
                        }
                        catch (Exception e)
                        {
                            // Remaining items on the page are still converted, but the flag set
                            // next skips the block at the end of the page, so ok stays false and
                            // the whole result is null.
                            logMessage(e.getMessage(), false);
                            nextPageRequest[0] = null;
                            nextPageIsHere[0] = true;
                        }
                    }

                    // Skipped after a conversion failure so that no next page is requested.
                    if (!nextPageIsHere[0])
                    {
                        IDriveItemCollectionRequestBuilder nextPage = itemCollectionPage.getNextPage();
                        if (nextPage == null)
                        {
                            // Last page reached. With two pages, the first callback stores page
                            // two's request, and the second finds no next page, sets ok and clears
                            // the request, ending the loop.
                            ok[0] = true;
                            nextPageRequest[0] = null;
                        }
                        else nextPageRequest[0] = nextPage.buildRequest();

                        // Releases the waiting loop in listChildren.
                        nextPageIsHere[0] = true;
                    }
                }

                @Override
                public void success(IDriveItemCollectionPage iDriveItemCollectionPage) {
                    handlePage(iDriveItemCollectionPage);
                }

                @Override
                public void failure(ClientException ex) {
                    // A failed page request logs the error and ends the loop with ok false.
                    logMessage(ex.getMessage(), false);
                    nextPageRequest[0] = null;
                    nextPageIsHere[0] = true;
                }
            };

            // First page, restricted to selectFields.
            nextPageRequest[0] =
                    this.graphService.me().drive().items(driveItemId)
                            .children().buildRequest()
                            .select(selectFields);

            try
            {
                while (nextPageRequest[0] != null)
                {
                    nextPageRequest[0].get(getFileListHandler);
                    while (!nextPageIsHere[0]) Thread.sleep(100);
                    // Reset before the next request so the wait blocks again.
                    nextPageIsHere[0] = false;
                }
            }
            catch (Exception e)
            {

            }

            // The list is returned only if every page succeeded.
            return ok[0]? files[0] : null;
        }

        /**
         * Same paging scheme as listChildren, but over the delta of the special app root folder,
         * and items are built with appRootName.
         */
        public List<OneDriveFile> listRecentChanges(String accessToken)
        {
            this.accessToken = accessToken;
            final boolean[] ok = {false};
            final boolean[] nextPageIsHere = {false};
            final List<OneDriveFile>[] files = new List[]{new ArrayList<OneDriveFile>()};

            final IDriveItemDeltaCollectionRequest[] nextPageRequest = {null};

            ICallback<IDriveItemDeltaCollectionPage> getFileListHandler = new ICallback<IDriveItemDeltaCollectionPage>(){

                void handlePage(IDriveItemDeltaCollectionPage itemCollectionPage)
                {
                    OneDriveFile newFile;
                    for (DriveItem item: itemCollectionPage.getCurrentPage())
                    {
                        try
                        {
                            // appRootName comes from fetchAppRootName, which listFiles runs first.
                            newFile = new OneDriveFile(item, appRootName);
                            files[0].add(newFile);
                        }
                        catch (Exception e)
                        {
                            logMessage(e.getMessage(), false);
                            nextPageRequest[0] = null;
                            nextPageIsHere[0] = true;
                        }
                    }

                    if (!nextPageIsHere[0])
                    {
                        IDriveItemDeltaCollectionRequestBuilder nextPage = itemCollectionPage.getNextPage();
                        if (nextPage == null)
                        {
                            ok[0] = true;
                            nextPageRequest[0] = null;
                        }
                        else nextPageRequest[0] = nextPage.buildRequest();

                        nextPageIsHere[0] = true;
                    }
                }

                @Override
                public void success(IDriveItemDeltaCollectionPage iDriveItemDeltaCollectionPage) {
                    handlePage(iDriveItemDeltaCollectionPage);
                }

                @Override
                public void failure(ClientException ex) {
                    logMessage(ex.getMessage(), false);
                    nextPageRequest[0] = null;
                    nextPageIsHere[0] = true;
                }
            };

            // The delta request starts at the app root and is restricted to selectFields.
            nextPageRequest[0] =
                    this.graphService.me().drive().special("approot")
                            .delta().buildRequest()
                            .select(selectFields);

            try
            {
                while (nextPageRequest[0] != null)
                {
                    nextPageRequest[0].get(getFileListHandler);
                    while (!nextPageIsHere[0]) Thread.sleep(100);
                    nextPageIsHere[0] = false;
                }
            }
            catch (Exception e)
            {

            }

            // Null after any page or item failure.
            return ok[0]? files[0] : null;
        }

        /**
         * Asynchronous: the method returns before email is set.
         */
        public void fetchUserEmail(String accessToken)
        {
            this.accessToken = accessToken;
            this.graphService.me().buildRequest().get(new ICallback<User>(){
                @Override
                public void success(User user) {
                    handleUser(user);
                }
                @Override
                public void failure(ClientException ex) {
                    // email is reset so getEmail reports nothing after a failed lookup.
                    email = "";
                    logMessage(ex.getMessage(), false);
                }

                void handleUser(User user)
                {
                    // Prefers the mail address; falls back to userPrincipalName when mail is null.
                    if (user.mail != null)
                        email = user.mail;
                    else email = user.userPrincipalName;
                }
            });
        }

        public void fetchAppRootName(String accessToken)
        {
            this.accessToken = accessToken;
            BaseItem approot = null;
            try
            {
                // Synchronous request for the app root, selecting only its name.
                approot =
                    this.graphService.me().drive().special("approot")
                    .buildRequest()
                    .select("name").get();

                appRootName = approot.name;
            }
            catch (Exception e)
            {
                // Cleared so listFiles treats the root listing as failed.
                appRootName = null;
                logMessage(e.getMessage(), false);
            }
        }

        public boolean deleteFile(String accessToken,
                                  String fileId) {
            this.accessToken = accessToken;
            try
            {
                // Synchronous DELETE; any exception is logged and turned into false.
                graphService.me().drive().items(fileId).buildRequest().delete();
                return true;
            }
            catch (Exception e)
            {
                logMessage(e.getMessage(), false);
                return false;
            }
        }

        /**
         * Uploads a local file through an existing upload session in chunks and blocks until the
         * provider reports success or failure. Returns the resulting item, or null if the file
         * cannot be opened, upload throws, or the failure callback fires.
         */
        public final OneDriveFile uploadChunked(String accessToken, UploadSession session, String localFile)
        {
            this.accessToken = accessToken;
            FileInputStream fs;
            int size;
            ChunkedUploadProvider<DriveItem> chunkedUploadProvider;

            final boolean[] done = {false};
            final OneDriveFile[] result = {null};

            try {
                fs = new FileInputStream(localFile);
                // The size passed to the provider is what available() reports on the freshly
                // opened stream.
                size = fs.available();
            }
            catch (Exception e)
            {
                logMessage(e.getMessage(), false);
                return null;
            }
            chunkedUploadProvider =
                new ChunkedUploadProvider<DriveItem>(session,
                    this.graphService,
                    fs, size, DriveItem.class);

            try
            {
                // success and failure both set done, so the wait below ends either way.
                IProgressCallback<DriveItem> callback =
                    new IProgressCallback<DriveItem>(){
                        @Override
                        public void progress(long current, long total) {

                        }

                        @Override
                        public void success(DriveItem driveItem) {
                            setResult(driveItem);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            logMessage(ex.getMessage(), false);
                            // Finished, so done is set on failure too. result stays null in that
                            // case.
                            done[0] = true;
                        }

                        void setResult(DriveItem driveItem)
                        {
                            // The result is stored before done so the waiting thread sees it once
                            // the loop ends.
                            result[0] = new OneDriveFile(driveItem);
                            done[0] = true;
                        }
                    };
                // Starts sending chunks from fs to the session.
                chunkedUploadProvider.upload(callback);
            }
            catch (Exception e)
            {
                logMessage(e.getMessage(), false);
                return null;
            }

            try
            {
                while (!done[0]) Thread.sleep(100);
                // The stream is closed only after the wait; an interrupted sleep skips this close
                // and returns the current result.
                fs.close();
            }
            catch (Exception e)
            {

            }

            return result[0];
        }

        /**
         * Update a OneDrive file
         *
         * @param accessToken access token for Microsoft Graph
         * @param itemId    OneDrive file's ID
         * @param localFile local file path
         * @return {@code OneDriveFile} the updated file object
         */
        public OneDriveFile updateFile(String accessToken, String itemId, String localFile) {
            this.accessToken = accessToken;
            // Empty properties: the session carries no new name or other metadata.
            DriveItemUploadableProperties properties = new DriveItemUploadableProperties();
            // Creating the session is not wrapped in a try, so an exception here reaches the
            // caller.
            UploadSession session =
                    this.graphService.me()
                    .drive().items(itemId)
                    .createUploadSession(properties)
                    .buildRequest().post();

            // The upload replaces the content of the existing item.
            return this.uploadChunked(accessToken, session, localFile);
        }

        /**
         * Create a OneDrive file under a specified path
         *
         * @param accessToken access token for Microsoft Graph
         * @param subPath   path of the file relative to the parent
         * @param parentId  ID of the parent folder
         * @param localFile local file path
         * @return {@code OneDriveFile} the created file object
         */
        public OneDriveFile uploadFile(String accessToken, String subPath, String parentId, String localFile) {
            this.accessToken = accessToken;
            URI uri;
            String encodedRelativePath;
            try {
                // The multi-argument URI constructor percent-encodes the path and only the raw
                // path is kept; for subPath "my file.txt" the result is "/my%20file.txt".
                uri = new URI("http", "example.com", "/" + subPath, null);
                encodedRelativePath = uri.getRawPath();
            }
            catch (Exception e)
            {
                logMessage(e.getMessage(), false);
                return null;
            }
            DriveItemUploadableProperties properties = new DriveItemUploadableProperties();
            // itemWithPath addresses the new item by its encoded relative path under the parent,
            // so the session creates it there.
            UploadSession session =
                    this.graphService.me().drive()
                    .items(parentId)
                    .itemWithPath(encodedRelativePath)
                    .createUploadSession(properties)
                    .buildRequest()
                    .post();

            // Same blocking chunked upload as updateFile.
            return this.uploadChunked(accessToken, session, localFile);
        }

        @Override
        public void authenticateRequest(IHttpRequest request) {
            // Uses whichever token was stored last by a GraphClient method.
            request.addHeader(
                    "Authorization", "Bearer " + this.accessToken);
        }
    }
}
