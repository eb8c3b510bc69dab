/*
 * Copies the id, name, first parent and folder flag out of Drive file metadata; getFields names
 * the fields a request must ask for so these getters return values.
 */
package com.ralvetix.FLM.Cloud;

import com.google.api.services.drive.model.File;

/** A Google Drive file or folder as the engine reads it. */
public class GDriveFile {
  public String id;
  public String name;
  public String parentId;
  public boolean isFolder;

  public GDriveFile(File file) {
    id = file.getId();
    name = file.getName();
    // Only the first parent is kept; no parents give null.
    parentId = file.getParents() == null || file.getParents().isEmpty() ? null : file.getParents().get(0);
    isFolder = "application/vnd.google-apps.folder".equals(file.getMimeType());
  }

  /** The metadata fields read above. */
  public static String getFields() { return "id, name, parents, mimeType"; }
}
