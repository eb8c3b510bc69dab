package com.ralvetix.FLM.Cloud;

import model.DriveFileMetadata;

public class GDriveFile {
  public GDriveFile(DriveFileMetadata file) {}

  public static String getFields() { return "id, name, parents, mimeType"; }
}
