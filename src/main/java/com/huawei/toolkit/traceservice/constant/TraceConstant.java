/*
 * Holds shared constants for the trace service: port bounds, file and key names, a start-event
 * JSON template, platform strings read once at class load, and the one process-wide list of
 * connected client sockets that the socket server and its per-client threads add to and remove
 * from.
 */
package com.huawei.toolkit.traceservice.constant;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class TraceConstant {
    private TraceConstant() {}

    public static final int SECOND_TIME = 1000;
    /**
     * Inclusive range for a configured server port; SocketServerThread falls back to PORT_DEFAULT
     * outside it, so 10600 is used as given while 10661 becomes 10554.
     */
    public static final int PORT_MIN = 10550;
    public static final int PORT_DEFAULT = 10554;
    public static final int PORT_MAX = 10660;
    public static final String CHARSET = "UTF-8";
    public static final String UUID_LOCAL_FILE_NAME = "DevEcoDeviceTool_uuid.json";
    public static final String OLD_UUID_FILE_PATH = ".DevEcoDeviceTool";
    public static final String UUID_FILE_PATH = ".deveco-device-tool";
    public static final String APP_TOOL_FILE_PATH = ".DevEcoAppTool";
    public static final String UUID_LOCAL_KEY = "uuid";
    /**
     * Unit for the socket check task's delay and period, so those configured values are counted in
     * seconds.
     */
    public static final TimeUnit TASK_EXECUTE_UNIT_TIME = TimeUnit.SECONDS;
    /**
     * Three %s slots filled in order with version, sdkVersion and platform, so String.format needs
     * exactly three arguments in that order.
     */
    public static final String START_DATA_TRACE =
        "{\"type\": \"trace\", \"datas\": {\"sid\": \"10000\", "
            + "\"uid\": \"\", \"version\": \"%s\", "
            + "\"action\": \"DevEcoDeviceTool.StartDotting\", "
            + "\"detail\": {\"operateType\": \"StartTraceService\", "
            + "\"dataSource\": \"TraceService\", \"sdkVersion\": \"%s\", "
            + "\"platform\": \"%s\"}}}";
    public static final String JAR_PATH = "/META-INF/maven/com.huawei.devecospace/trace/pom.properties";
    /**
     * Lowercased with Locale.ROOT so the result does not depend on the default locale's case
     * rules.
     */
    public static final String OS_ARCH = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
    public static final String PLATFORM = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    /**
     * Shared mutable list of live client sockets; the server thread adds, reader and writer
     * threads remove on failure. The list is synchronized, so each call is safe across threads.
     */
    private static List<Socket> socketLists = Collections.synchronizedList(new ArrayList<>());

    /**
     * Returns the shared list itself, so changes made through it are seen by every thread;
     * iterating it needs a synchronized block on the list, as Collections.synchronizedList
     * requires.
     */
    public static List<Socket> getSocketLists() {
        return socketLists;
    }

    public static final String SSL_ONE_PATH = "spacetrace.sslOnePath";
    public static final String SSL_TWO_PATH = "spacetrace.sslTwoPath";
    public static final String SSL_THREE_PATH = "spacetrace.sslThreePath";
    public static final String SSL_FOUR_PATH = "spacetrace.sslFourPath";
    public static final int SSL_PATH_MAX_LENGTH = 1024;
    public static final String SSL_SALT = "spacetrace.sslSalt";
    public static final String SSL_EN_WORKKEY = "spacetrace.sslEnWorkKey";
    public static final String SSL_EN_PASSWORD = "spacetrace.sslEnPassword";
    /*
     * key 配置
     */
    public static final String DATA_ENC_ONE_PATH = "spacetrace.DataEncOnePath";
    public static final String DATA_ENC_TWO_PATH = "spacetrace.DataEncTwoPath";
    public static final String DATA_ENC_THREE_PATH = "spacetrace.DataEncThreePath";
    public static final String DATA_ENC_FOUR_PATH = "spacetrace.DataEncFourPath";
    public static final int DATA_ENC_MAX_LENGTH = 1024;
    /**
     * A double so that dividing a byte count by it keeps the fraction, e.g. 1536 / 1024.0 gives
     * 1.5.
     */
    public static final double SIZE_UNIT = 1024.0d;
}
