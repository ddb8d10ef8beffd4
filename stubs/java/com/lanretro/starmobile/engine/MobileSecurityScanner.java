/*
 * Stand-in for the mobile scan engine's API (outside code that can't be had): a scanner that
 * loads definition folders and scans a file or package.
 *
 * malwareScanFile takes a map with 1 = path of a file or APK and 2 = its PackageInfo, and answers
 * one map per detection: 1 = threat name, 2 = infected file (or package name), 3 = threat type.
 * getProperty answers 1 = engine version (String), 2 = engine sequence (Integer), 3 = definitions
 * sequence (Long).
 */
package com.lanretro.starmobile.engine;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface MobileSecurityScanner {
    void loadDefinitions(File dir) throws MobileSecurityEngineException;

    void loadDefinitions(List dirs) throws MobileSecurityEngineException;

    List malwareScanFile(Map params) throws MobileSecurityEngineException;

    Object getProperty(int id);
}
