package model;

import java.util.List;

public class DriveFileMetadata {
  public DriveFileMetadata setParents(List<String> parents) { return this; }
  public DriveFileMetadata setMimeType(String mimeType) { return this; }
  public DriveFileMetadata setName(String name) { return this; }
  public DriveFileMetadata setTrashed(Boolean trashed) { return this; }
}
