package app.cloud;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.ralvetix.Beta.R;
import com.ralvetix.FLM.Cloud.GDriveFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import com.google.api.services.drive.Drive;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import com.google.api.client.json.gson.GsonFactory;

import com.google.api.client.http.javanet.NetHttpTransport;

/**
 * Google Drive client
 *
 */
public class GoogleDriveClient {

    /**
     * errors and messages are only touched under lock; read them through drainErrors and
     * drainMessages, which empty them.
     */
    public Drive driveService;
    public List<String> errors = new ArrayList<>();
    public List<String> messages = new ArrayList<>();
    public Lock lock = new ReentrantLock();

    public GoogleDriveClient(Context context,
                             GoogleSignInAccount account){

        // Only the drive.file scope is requested, so this client can reach only files the app
        // created or opened.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context,
                Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(account.getAccount());

        // Every request passes through withTimeouts, so the credential is applied and both
        // timeouts are 15 seconds.
        Drive.Builder builder = new Drive.Builder(
                new NetHttpTransport(),
                new GsonFactory(),
                withTimeouts(credential))
                .setApplicationName(context.getString(R.string.app_name));
        // The drive.rootUrl system property points requests at another service (such as the
        // replacement in stubs/driveservice); without it Drive's own address stays.
        String rootUrl = System.getProperty("drive.rootUrl");
        if (rootUrl != null) builder.setRootUrl(rootUrl);
        driveService = builder.build();
    }

    /**
     * Creates a new subfolder
     * @param subfolderName name of the new subfolder
     * @param parentFolderId ID of the parent folder
     * @return new Google Drive folder, or {@code null} if it fails
     */
    public GDriveFile createFolder(String subfolderName,
                                   String parentFolderId){
        com.google.api.services.drive.model.File file;
        com.google.api.services.drive.model.File createdDir;

        try {
            /* Create new directory in Google Drive */
            file = new com.google.api.services.drive.model.File()
                    .setParents(Collections.singletonList(parentFolderId))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName(subfolderName);
            createdDir = driveService.files()
                    .create(file)
                    .setFields(GDriveFile.getFields())
                    .execute();
            // A null result is turned into an IOException so it ends in the same catch, and the
            // caller gets null.
            if(createdDir != null)
                return new GDriveFile(createdDir);

            throw new IOException("Null result when requesting dir creation.");
        }
        catch (Exception e) {
            // Failures are logged as messages, not errors, so drainErrors never returns them. The
            // exception detail is not kept.
            logMessage(
                    "An error occurred while creating a directory on Google Drive",
                    false);
            return null;
        }
    }

    /**
     * Uploads a new file
     * @param fileName name of the file
     * @param parentFolderId ID of the parent folder
     * @param localFilePath path of the local file
     * @return new Google Drive file, or {@code null} if it fails
     */
    public GDriveFile uploadFile(String fileName,
                                 String parentFolderId,
                                 String localFilePath){

        com.google.api.services.drive.model.File file;
        File fileToUpload;
        FileContent mediaContent;
        com.google.api.services.drive.model.File uploadedFile;
        try {
            /* Create new file in Google Drive */
            file = new com.google.api.services.drive.model.File()
                    .setParents(Collections.singletonList(parentFolderId))
                    .setName(fileName);
            fileToUpload = new File(localFilePath);
            // Content is sent as application/octet-stream whatever the local file holds.
            mediaContent = new FileContent(
                    "application/octet-stream", fileToUpload);
            uploadedFile = driveService.files()
                    .create(file, mediaContent)
                    .setFields(GDriveFile.getFields())
                    .execute();
            if(uploadedFile != null)
                return new GDriveFile(uploadedFile);

            throw new IOException("Null result when requesting file creation.");
        }
        catch (Exception e) {
            logMessage(
                    "An error occurred while uploading a file to Google Drive",
                    false);
            return null;
        }

    }

    /**
     * Deletes a file
     * @param fileId ID of the file to delete
     * @param trash when {@code true} deletion moves the file to trash,
     *              otherwise it will remove the file forever
     * @return {@code true} if the deletion was successful,
     * otherwise {@code false}
     */
    public boolean trashFile(String fileId,
                             boolean trash){

        com.google.api.services.drive.model.File file;
        try {
            /* Trash file in Google Drive */
            if(trash) {
                // Trashing is a metadata update with only the trashed flag set, so the file can
                // still be restored. The else branch deletes it for good.
                file = new com.google.api.services.drive.model.File();
                file.setTrashed(true);
                file = driveService.files().update(
                        fileId, file)
                        .setFields(GDriveFile.getFields())
                        .execute();
                if(file == null)
                    throw new IOException(
                            "Null result when requesting file trashing.");
            }
            else
                driveService.files().delete(fileId).execute();
        }
        catch (Exception e) {
            logMessage(
                    "An error occurred while trashing a file on Google Drive"
                            + (trash ? "" : " forever"),
                    false);
            return false;
        }

        return true;
    }

    /**
     * Downloads a Google Drive file
     * @param googleDriveFileID Google Drive file's ID
     * @param localFilePath path of the local file
     * @return {@code true} if the download was successful,
     * otherwise {@code false}
     */
    public boolean downloadFile(String googleDriveFileID,
                                String localFilePath){

        /* Download Google Drive file; the stream closes on every path */
        try (FileOutputStream outputStream = new FileOutputStream(localFilePath)) {
            driveService.files()
                    .get(googleDriveFileID)
                    .executeMediaAndDownloadTo(outputStream);
        }
        catch (Exception e) {
            logMessage(
                    "An error occurred while downloading a file from Google Drive",
                    false);
            return false;
        }

        return true;
    }

    /**
     * Requests the file listing of the Drive space
     * @param continuationToken page token, ignored when {@code null} or empty
     * @return the listed files, or {@code null} if it fails
     */
    public List<GDriveFile> listFiles(String continuationToken) {

        List<GDriveFile> result = new ArrayList<>();
        try {

            Drive.Files.List files =
                    driveService.files().list()
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(" + GDriveFile.getFields() + ")")
                            .setPageSize(null);
            // The page token is applied only when non-empty; otherwise the listing starts at the
            // first page.
            if(continuationToken != null &&
                    !continuationToken.isEmpty())
                files.setPageToken(continuationToken);

            for (com.google.api.services.drive.model.File file : files.execute().getFiles())
                result.add(new GDriveFile(file));
            return result;
        }
        catch (Exception e) {
            logMessage(
                    "An error occurred while enumerating files"
                            + (continuationToken != null &&
                                !continuationToken.isEmpty() ? " (" + continuationToken + ")" : ""),
                    false);
            return null;
        }
    }

    /**
     * Get logged messages
     * @return list of logged messages
     */
    public List<String> drainMessages(){
        List<String> result;
        // Copy and clear happen under the same lock as logMessage, so each entry lands in exactly
        // one drained batch.
        lock.lock();
        result = new ArrayList<>(messages);
        messages.clear();
        lock.unlock();

        return result;
    }

    /**
     * Get logged errors
     * @return list of logged errors
     */
    public List<String> drainErrors(){

        List<String> result;
        lock.lock();
        result = new ArrayList<>(errors);
        errors.clear();
        lock.unlock();

        return result;
    }

    /**
     * Log message/error shared by the client
     * @param message string containing the message to log
     * @param isError when {@code true} the string contains an error message,
     *                otherwise it contains an information message
     */
    public void logMessage(String message,
                           boolean isError){

        // Uses the same lock as the drain methods, so an add never interleaves with a
        // copy-and-clear.
        lock.lock();
        if(isError)
            errors.add(message);
        else
            messages.add(message);
        lock.unlock();
    }

    /**
     * Set default HTTP timeout
     * @param credential Google drive HTTP credential
     * @return request initializer that applies the credential and sets both
     * request timeouts to 15000 ms
     */
    public final HttpRequestInitializer withTimeouts(final HttpRequestInitializer credential) {
        return new HttpRequestInitializer() {

            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {

                // The credential is applied first; the two timeouts are then set to 15000 ms (15
                // s) on top of whatever it set.
                credential.initialize(httpRequest);
                httpRequest.setConnectTimeout(15000);
                httpRequest.setReadTimeout(15000);
            }
        };
    }

    /**
     * Update a Google Drive file
     * @param googleDriveFile Google Drive file's ID
     * @param localFile local file path
     * @return updated Google Drive file, or {@code null} if it fails
     */
    public GDriveFile updateFile(String googleDriveFile,
                                 String localFile) {

        com.google.api.services.drive.model.File result;
        File fileToUpload;
        FileContent mediaContent;
        try {
            /* Update file in Google Drive */
            fileToUpload = new File(localFile);
            mediaContent = new FileContent(
                    "application/octet-stream", fileToUpload);
            // No metadata object is sent, only new content for the existing file ID.
            result = driveService.files()
                    .update(googleDriveFile, null, mediaContent)
                    .setFields(GDriveFile.getFields())
                    .execute();
            if(result != null)
                return new GDriveFile(result);

            throw new IOException("Null result when requesting file creation.");
        }
        catch (Exception e) {
            logMessage(
                    "An error occurred while updating a file on Google Drive",
                    false);
            return null;
        }
    }


}
