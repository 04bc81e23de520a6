/*
 * Process-wide static slots for two folder paths and a file name; each stays null until assigned.
 */
package com.valvidor.videotomp3converter.videotomp3;

public final class StoragePaths {
  public static String outputFolder;
  public static String tempFolder;
  public static String fileName;
}
