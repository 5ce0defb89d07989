/*
 * Picks, lists and prunes trace files under one root directory, which every public method resolves
 * the same way: the Entity singleton's local target path if not blank, otherwise SERVER_HOME on
 * Linux and USER_HOME elsewhere. File names join a fixed head, the optional service flag, a date
 * stamp from df and the static currentIndex. getCurrentWriteFilePath and getWriteAblePath share
 * and move that counter to roll writing onto the next file. Path and name settings are read from
 * Entity on each call, while USER_HOME is fixed once, from the Entity values present when the
 * class loads.
 */
package com.huawei.space.trace.util;

import com.huawei.space.trace.common.Constants;
import com.huawei.space.trace.common.ErrorCode;
import com.huawei.space.trace.common.MyException;
import com.huawei.space.trace.model.singleton.Entity;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trace文件相关工具类
 */
public final class TraceFileUtils {
    private static final Logger LOG = LoggerFactory.getLogger(TraceFileUtils.class);

    /**
     * 默认的trace文件根目录
     */
    public static final String USER_HOME = getUserHome();
    /**
     * 服务端的trace文件根目录
     */
    public static final String SERVER_HOME = getServerHome();
    /**
     * 一天的毫秒数
     */
    private static final long ONE_DAY_TIMES = 86400000;
    /**
     * Bytes per megabyte, used only to turn a file length into whole megabytes for the rollover
     * check.
     */
    private static final int MB_UNIT = 1024 * 1024;
    /**
     * One shared formatter both builds the date part of new names and parses it back when pruning,
     * so the two always agree on the format.
     */
    private static final FastDateFormat df =
        FastDateFormat.getInstance(Constants.DATE_FORMAT_YYYYMMDDHH, Locale.ENGLISH);
    /**
     * Index of the file being written within the current date stamp; it is advanced on rollover
     * and reset to 0 when the computed file does not exist.
     */
    private static int currentIndex = 0;

    private TraceFileUtils() {
    }

    /**
     * 用于写文件时选择合适文件 <br>
     * 每次调用前会检查当前写文件大小 达到10M则换文件写 <br>
     * 当前文件不存在时索引从0开始
     *
     * @return 需要写入的文件名
     */
    public static String getCurrentWriteFilePath() {
        String filePath = TraceFileUtils.getCurrentFilePath();
        File file = new File(filePath);
        if (file.exists()) {
            // A file of 10,485,760 bytes gives 10 + 1 = 11, which exceeds 10 and rolls over, while
            // a 9.5 MB file gives 9 + 1 = 10 and keeps being written.
            int length = (int) file.length() / MB_UNIT + 1;
            if (length > 10) {
                // The index moves one step per call, and the new file's size is not checked again.
                TraceFileUtils.currentIndex++;
                filePath = TraceFileUtils.getCurrentFilePath();
            }
        } else {
            // When the file is absent, for example because the date stamp has moved on, numbering
            // restarts at 0 and the name is rebuilt with it.
            TraceFileUtils.currentIndex = 0;
            filePath = TraceFileUtils.getCurrentFilePath();
        }
        return filePath;
    }

    /**
     * 获取待上传的文件列表
     *
     * @return 文件list
     */
    public static List<String> getNeedUploadFileList() {
        // Same order as getCurrentFilePath: configured path first, then SERVER_HOME on Linux,
        // then USER_HOME.
        if (StringUtils.isBlank(Entity.getInstance().getLocalTargetPath())) {
            if (CommonUtils.isLinux()) {
                return getNeedUploadFileList(SERVER_HOME);
            }
            return getNeedUploadFileList(USER_HOME);
        }
        return getNeedUploadFileList(Entity.getInstance().getLocalTargetPath());
    }

    /**
     * 获取待上传的文件列表
     *
     * @param home 文件所在的根目录
     * @return 待传输的文件列表
     */
    private static List<String> getNeedUploadFileList(String home) {
        List<String> list = new ArrayList<>();
        File file = FileUtils.getFile(home);
        if (file == null) {
            return list;
        }
        // File.list returns null when the root is not a directory or cannot be read; both that and
        // an empty directory give an empty list.
        String[] fileList = file.list();
        if (fileList == null || fileList.length < 1) {
            return list;
        }
        for (String fileName : fileList) {
            // A name qualifies when it starts with the trace head, lacks the uploaded suffix, and
            // contains the service flag if one is set; full paths are built by plain
            // concatenation, so the root must end with a separator.
            if (fileName.startsWith(Constants.TRACE_HEAD_FILE_NAME)
                    && !fileName.endsWith(Constants.TRACE_HEAD_FILE_NAME_UPLOADED)
                    && (StringUtils.isBlank(Entity.getInstance().getServiceFlag())
                    || fileName.contains(Entity.getInstance().getServiceFlag()))) {
                list.add(home + fileName);
            }
        }
        return list;
    }

    /**
     * 删除过期的文件 保证磁盘的可用 同时删除过期文件<br>
     * ctrace 目录中的文件保留7天左右
     */
    public static void deleteOutDateFile() {
        if (StringUtils.isBlank(Entity.getInstance().getLocalTargetPath())) {
            if (CommonUtils.isLinux()) {
                deleteOutDateFile(SERVER_HOME);
            } else {
                deleteOutDateFile(USER_HOME);
            }
        } else {
            deleteOutDateFile(Entity.getInstance().getLocalTargetPath());
        }
    }

    /**
     * 删除过期的文件 保证磁盘的可用 同时删除过期文件
     *
     * @param home 文件所在的根目录
     */
    private static void deleteOutDateFile(String home) {
        File file = FileUtils.getFile(home);
        if (file == null) {
            return;
        }
        String[] fileList = file.list();
        if (fileList == null || fileList.length < 1) {
            return;
        }
        // One timestamp is taken for the whole pass, so every file's age is measured against the
        // same instant.
        long timeCur = new Date().getTime();
        for (String fileName : fileList) {
            deleteTraceFile(home, fileName, timeCur);
        }
    }

    private static void deleteTraceFile(String home, String fileName, long timeCur) {
        if (fileName.startsWith(Constants.TRACE_HEAD_FILE_NAME)) {
            String filePath = home + fileName;
            String fileDate;
            if (StringUtils.isBlank(Entity.getInstance().getServiceFlag())) {
                // The date stamp is taken from the underscore-separated piece at index 1, or index
                // 2 when a service flag adds an extra piece to the name.
                fileDate = fileName.split("_")[1];
            } else {
                fileDate = fileName.split("_")[2];
            }
            try {
                long time = df.parse(fileDate).getTime();
                // Integer division truncates, so a file 6 days and 23 hours old counts as 6 days.
                long dateDiff = (timeCur - time) / ONE_DAY_TIMES;
                if (dateDiff >= Constants.MAX_KEEP_LOG_FILES_DAYS) {
                    TraceFileUtils.deleteFile(filePath);
                }
            } catch (IOException | ParseException e) {
                // A bad date or a failed delete only skips this file; the loop in
                // deleteOutDateFile goes on with the rest.
                LOG.error("TraceFileUtils: Parse file name to date happen error");
            }
        }
    }

    /**
     * 删除指定文件
     *
     * @param filePath 文件路径
     * @throws IOException              操作系统相关
     */
    private static void deleteFile(String filePath) throws IOException {
        File file = FileUtils.getFile(filePath);
        if (file == null) {
            return;
        }
        // forceDelete throws an IOException when the file is missing or cannot be removed, which
        // the caller catches and logs.
        FileUtils.forceDelete(file);
    }

    /**
     * Trace 模块中Entity初始化
     *
     * @param localTargetPath 存储目录
     * @param serviceFlag     服务标识
     */
    public static void setSmartTraceConfig(String localTargetPath, String serviceFlag) {
        Entity entity = Entity.getInstance();
        entity.setLocalTargetPath(localTargetPath);
        entity.setServiceFlag(serviceFlag);
    }

    /**
     * 根据日期创建一个文件路径名
     *
     * @return 根据日期创建的文件名 (root+fileName)
     */
    private static String getCurrentFilePath() {
        String filePath;
        if (StringUtils.isBlank(Entity.getInstance().getServiceFlag())) {
            // With index 2, the name is the head, stamp and "_2"; with service flag "svc", it is
            // the head, "svc_", stamp and "_2".
            filePath = Constants.TRACE_HEAD_FILE_NAME + getCurrentFileDateName() + "_" + currentIndex;
        } else {
            filePath = Constants.TRACE_HEAD_FILE_NAME + Entity.getInstance().getServiceFlag() + "_"
                    + getCurrentFileDateName() + "_" + currentIndex;
        }
        if (StringUtils.isBlank(Entity.getInstance().getLocalTargetPath())) {
            if (CommonUtils.isLinux()) {
                filePath = SERVER_HOME + filePath;
            } else {
                filePath = USER_HOME + filePath;
            }
        } else {
            // 这里一定要判断创建文件路径是否可用
            File dir = new File(Entity.getInstance().getLocalTargetPath());
            // The configured directory is created on demand; MyException must be unchecked, since
            // this method declares none, so a failed mkdirs propagates to whichever public method
            // asked for a path.
            if (!dir.exists()) {
                boolean isDirCreated = dir.mkdirs();
                if (!isDirCreated) {
                    LOG.error("create target file path failed, please check!");
                    throw new MyException(ErrorCode.CREATE_FILEPATH_EXCEPTION);
                }
            }
            // Joined without a separator, so a configured path is expected to end with one.
            filePath = Entity.getInstance().getLocalTargetPath() + filePath;
        }
        return filePath;
    }

    /**
     * 切换到下一个文件并返回其路径
     *
     * @return 新的写文件路径
     */
    public static String getWriteAblePath() {
        // 索引自增1，换一个新文件写
        TraceFileUtils.currentIndex++;
        // Unlike getCurrentWriteFilePath, this advances unconditionally; if the new file is never
        // created, the next getCurrentWriteFilePath call resets the index to 0.
        return getCurrentFilePath();
    }

    /**
     * 获取路径
     * 如果没有创建，则创建
     *
     * @return 路径字符创
     */
    private static String getUserHome() {
        // Only the exact empty string takes the default branch; any other value, including null,
        // is handed to CommonUtils.isValid.
        if ("".equals(Entity.getInstance().getLocalTargetPath())) {
            String defaultUserHome = System.getProperty("user.home");
            String tmp = System.getProperty("java.io.tmpdir");
            if (!CommonUtils.isValid(defaultUserHome) || !CommonUtils.isValid(tmp)) {
                return Constants.DEFAULT_PATH;
            } else {
                if (CommonUtils.isLinux()) {
                    // On Linux, the two property values are concatenated and a slash appended;
                    // elsewhere the temp directory is used alone.
                    defaultUserHome = defaultUserHome + tmp + "/";
                } else {
                    defaultUserHome = tmp;
                }
                File defaulthome = new File(defaultUserHome);
                boolean isSuccess = true;
                // mkdir creates only the last path element, so a missing parent makes it fail and
                // DEFAULT_PATH is returned.
                if (!defaulthome.exists() || !defaulthome.isDirectory()) {
                    isSuccess = defaulthome.mkdir();
                }
                if (!isSuccess) {
                    return Constants.DEFAULT_PATH;
                }
                return defaultUserHome;
            }
        } else {
            String path = Entity.getInstance().getLocalTargetPath();
            if (!CommonUtils.isValid(path)) {
                return Constants.DEFAULT_PATH;
            }
            return path;
        }
    }

    /**
     * 获取文件所在根目录路径
     *
     * @return 文件路径
     */
    private static String getServerHome() {
        // Parent of the working directory, ending in a separator so file names can be appended
        // directly.
        return System.getProperty("user.dir") + File.separator + ".." + File.separator;
    }

    /**
     * 获取当前的文件名称 由日期时间组成
     *
     * @return 当前时间
     */
    private static String getCurrentFileDateName() {
        return df.format(new Date());
    }
}
