// Replacement for the Drive client's file list resource: one page of files and the next page's token.
package model;

import java.util.List;

public class DriveFileList {
  public List<DriveFileMetadata> files;
  public String nextPageToken;

  public List<DriveFileMetadata> getFiles() { return files; }
}
