package model;

import java.util.List;

public class DriveFileList {
  public List<DriveFileMetadata> getFiles() { return null; }
}
