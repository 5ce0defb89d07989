/*
 * Keeps a per-user uuid in a small JSON file. getUserHome picks the directory: it first moves uuid
 * files from two earlier locations under user.home into UUID_FILE_PATH. It then returns that
 * directory's canonical path, or the target path in LocalFileInfo when one is set.
 * getLocalFileUUid reads the uuid key from the file in that directory, or, when the file is absent
 * or empty, makes a random uuid and writes it there.
 */
package com.huawei.toolkit.traceservice.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.toolkit.traceservice.bean.LocalFileInfo;
import com.huawei.toolkit.traceservice.constant.TraceConstant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AceFileUtil {
    private static final Logger log = LoggerFactory.getLogger(AceFileUtil.class);

    /**
     * Each call goes through getUserHome, so the migration of old files runs before the uuid file
     * is looked up.
     */
    public static String getLocalFileUUid() {
        String userHome = AceFileUtil.getUserHome();
        String uuidStr = null;
        File parentFile = new File(userHome);
        File file = new File(parentFile, TraceConstant.UUID_LOCAL_FILE_NAME);
        if (file.exists() && file.isFile() && file.length() > 0) {
            String jsonStr = AceFileUtil.readLocalFileJson(file);
            JSONObject jsonObject = JSON.parseObject(jsonStr);
            // Null when the file cannot be read, holds a JSON null or has no uuid key.
            uuidStr = jsonObject == null ? null : jsonObject.getString(TraceConstant.UUID_LOCAL_KEY);
        } else {
            // The uuid is returned whether or not the write below succeeds; after a failed write
            // the file is still absent, so the next call makes a new uuid.
            uuidStr = UUID.randomUUID().toString();
            Map<String, String> maps = new HashMap<>();
            maps.put(TraceConstant.UUID_LOCAL_KEY, uuidStr);
            String jsonString = JSON.toJSONString(maps);
            AceFileUtil.writeLocalFileJson(file, jsonString);
        }
        return uuidStr;
    }

    public static boolean writeLocalFileJson(File file, String jsonStr) {
        try {
            // Overwrites the whole file because append is false, and commons-io creates missing
            // parent directories; only an IOException gives false.
            FileUtils.write(file, jsonStr, TraceConstant.CHARSET, false);
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    public static String readLocalFileJson(File file) {
        String jsonStr = null;
        try {
            jsonStr = FileUtils.readFileToString(file, TraceConstant.CHARSET);
        } catch (IOException ex) {
            log.error("read file to jsonstring error");
        }
        return jsonStr;
    }

    /**
     * Moves an old-location uuid file into .deveco-device-tool, creating that directory first,
     * then deletes the old parent directory. File.delete removes a directory only when it is
     * empty. The old file is deleted only once it has been moved.
     */
    public static void deleteOldFile(File oldFile, String userHome, String parentPath) {
        if (oldFile.exists()) {
            Path newPath = Paths.get(userHome, TraceConstant.UUID_FILE_PATH, TraceConstant.UUID_LOCAL_FILE_NAME);
            File newFile = newPath.toFile();
            // Creates the target directory first so renameTo has an existing directory to move
            // into.
            newFile.getParentFile().mkdirs();
            if (oldFile.renameTo(newFile)) {
                oldFile.delete();
            }
            Path oldPath = Paths.get(userHome, parentPath);
            File oldFileParent = oldPath.toFile();
            oldFileParent.delete();
        }
    }

    /**
     * Tries the APP_TOOL_FILE_PATH location first and then OLD_UUID_FILE_PATH; each step does
     * nothing when its file does not exist.
     */
    public static void moveOldFile(String userHome) {
        Path appFilePath = Paths.get(userHome, TraceConstant.APP_TOOL_FILE_PATH, TraceConstant.UUID_LOCAL_FILE_NAME);
        File oldAppFile = appFilePath.toFile();
        AceFileUtil.deleteOldFile(oldAppFile, userHome, TraceConstant.APP_TOOL_FILE_PATH);
        Path oldFilePath = Paths.get(userHome, TraceConstant.OLD_UUID_FILE_PATH, TraceConstant.UUID_LOCAL_FILE_NAME);
        File oldFile = oldFilePath.toFile();
        AceFileUtil.deleteOldFile(oldFile, userHome, TraceConstant.OLD_UUID_FILE_PATH);
    }

    public static String getUserHome() {
        String defaultUserHome = System.getProperty("user.home");
        // Migration runs on every call and always against user.home, even when a target path is
        // configured.
        AceFileUtil.moveOldFile(defaultUserHome);
        // An empty configured target path means none is set, so the uuid directory under user.home
        // is used instead.
        if ("".equals(LocalFileInfo.getInstance().getLocalTargetPath())) {
            if (!StringUtils.isEmpty(defaultUserHome)) {
                try {
                    defaultUserHome = Paths.get(defaultUserHome, TraceConstant.UUID_FILE_PATH).toFile()
                        .getCanonicalPath();
                } catch (IOException e) {
                    // On failure defaultUserHome stays as plain user.home without UUID_FILE_PATH
                    // appended; an empty user.home is returned unchanged.
                    log.error("get uuid file path error");
                }
            }
            return defaultUserHome;
        }
        return LocalFileInfo.getInstance().getLocalTargetPath();
    }
}
