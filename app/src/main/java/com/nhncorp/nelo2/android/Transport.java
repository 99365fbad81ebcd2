/*
 * Builds log events from a shared project handle plus device attributes, and delivers them to a
 * report server through a connector. When the network or send mode forbids sending, it saves
 * events on the device instead. The constructor validates the version string, fills the handle and
 * creates the connector factory once. sendNeloEvent stamps project fields on an event and sends it
 * through a new connector per attempt, retrying once on Nelo2Exception. sendCrashReport checks the
 * handle, builds an event through getNeloEvent, adds a device dump and optional logcat output, and
 * puts the event on NeloLog's queue instead of sending it directly.
 */
package com.nhncorp.nelo2.android;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.nhncorp.nelo2.android.errorreport.BrokenInfo;
import com.nhncorp.nelo2.android.exception.Nelo2Exception;
import com.nhncorp.nelo2.android.util.ExpiredMemoryCache;
import com.nhncorp.nelo2.android.util.NetworkUtil;
import com.nhncorp.nelo2.android.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

/**
 * One instance holds the handle that every built event copies from, so setter calls affect only
 * events built afterwards.
 */
public class Transport{
    /**
     * The constructor fills this handle, handleCheck may rewrite userId, and putCustomMessage adds
     * entries; getHandle and getNeloHandle return this same object, so outside changes also reach
     * later events.
     */
    private NeloHandle handle = new NeloHandle();
    /**
     * Created lazily under a lock in initConnectorFactory; sendNeloEvent tries to create it again
     * if it is still null.
     */
    private Nelo2ConnectorFactory connectorFactory = null;
    
    /**
     * Default port, used only when the port given to initConnectorFactory is zero or negative.
     */
    private int port = 10006;
    /**
     * Passed to the connector factory when it is created; no setter exists, so every connector
     * gets this value.
     */
    private int timeout = 10000;
    private boolean debug = false;

    /**
     * When set, sendCrashReport attaches a dump of the matching logcat buffer; each enabled flag
     * adds one blocking logcat read per crash report.
     */
    private boolean enableLogcatMain = false;
    private boolean enableLogcatRadio = false;
    private boolean enableLogcatEvents = false;


    private boolean isRooted = false;
    /**
     * These "Unknown" defaults stay until their setters run, and are copied into the Carrier,
     * CountryCode and Locale fields of each event.
     */
    private String carrier = "Unknown";
    private String countryCode = "Unknown";
    private String locale = "Unknown";


    private String charsetName = "UTF-8";

    /**
     * Caches the device IP address under the key "host", so getNeloEvent does not query the
     * network on every event.
     */
    private final ExpiredMemoryCache<String, String> expiredMemoryCache;

    /**
     * The version check runs first, so an invalid version throws before any field is assigned;
     * debug is set before the first printDebugMessage call so that this call already obeys the
     * flag.
     */
    public Transport(Context context, String projectName, String projectVersion, String reportServer, int serverPort
            , String userId, String sessionID, boolean debug) throws Nelo2Exception {
        versionStringCheck(projectVersion);
        this.debug = debug;
        printDebugMessage("[Transport] start create");
        handle.projectName = projectName;
        handle.projectVersion = projectVersion;
        handle.reportServer = reportServer;
        handle.reportPort = serverPort;
        handle.userId = userId;
        handle.sessiodID = sessionID;
        handle.androidContext = context;

        // Must exist before any getNeloEvent call, which reads the host from it without a null
        // check.
        expiredMemoryCache = new ExpiredMemoryCache<String, String>(10000L, 500L);

        initConnectorFactory(reportServer, serverPort, debug);
        printDebugMessage("[Transport] initConnectorFactory finish");
    }

    public NeloHandle getHandle(){
        return handle;
    }

    /**
     * Synchronized on this, so the constructor and concurrent first sends create at most one
     * factory; an existing factory is kept even if a different server or port is passed.
     */
    private void initConnectorFactory(String reportServer, int serverOpenPort, boolean debug){
        synchronized (this) {
            if (connectorFactory == null) {
                String serverAddress = "127.0.0.1";
                int serverPort = port;
                if (reportServer != null && reportServer.length() > 0) {
                    serverAddress = reportServer;
                }

                if (serverOpenPort > 0) {
                    serverPort = serverOpenPort;
                }
                connectorFactory = new Nelo2ConnectorFactory(serverAddress, serverPort, Charset.forName("UTF-8"), timeout
                        , "thrift");
                connectorFactory.setDebug(debug);
                printDebugMessage("[Transport] initConnectorFactory : ThriftConnectorFactory created");
            }else{
                printDebugMessage("[Transport] initConnectorFactory : connectorFactory is not null");
            }
        }
    }

    /**
     * Passes isFirst as true, so a failed attempt gets exactly one retry.
     */
    public void sendNeloEvent(NeloEvent thriftNeloEvent){
        sendNeloEvent(thriftNeloEvent, true);
    }

    /**
     * A Nelo2Exception on the first attempt calls this method again with isFirst false; a second
     * failure is only logged. Any other exception is logged without a retry. Example: a null event
     * throws, is retried once with the same null, then logged. The retry runs inside the catch
     * block, so the outer attempt closes its connector only after the retry finishes.
     */
    public void sendNeloEvent(NeloEvent thriftNeloEvent, boolean isFirst){
        Nelo2Connector localNeloConnector = null;
        try {
            if (thriftNeloEvent==null) {
                Log.e("[NELO2-LOGCAT] Transport", "[Transport] sendNeloEvent : logData is null");
                throw new Nelo2Exception("Log Information is null.");
            }
            if (connectorFactory == null) {
                Log.w("[NELO2-LOGCAT] Transport", "[Transport] sendNeloEvent : connectorFactory is null");
                // Uses the handle's server and port, which may have been changed through getHandle
                // since construction.
                initConnectorFactory(handle.reportServer, handle.reportPort, debug);
            }

            if(connectorFactory == null){
                Log.e("[NELO2-LOGCAT] Transport", "[Transport] sendNeloEvent : connectorFactory create failed");
                throw new Nelo2Exception("connectorFactory is null");
            }

            if(handle.projectName == null || handle.projectVersion == null){
                Log.e("[NELO2-LOGCAT] Transport", "[Transport] sendNeloEvent : required field is missing > projectName : " + handle.projectName + " / projectVersion : " + handle.projectVersion);
                throw new Nelo2Exception("Project Information is null");
            }
            boolean ifCanSend = true;
            printDebugMessage("[Transport] check network and nelo send mode");
            // If sending is not allowed, the event is written to a file unless the mode is
            // ONLY_WIFI_WITHOUT_FILE_SAVE, in which case it is dropped; in both cases nothing is
            // sent.
            if (!NetworkUtil.checkNeloCanSendLog(handle.androidContext, NeloLog.getNeloSendMode())) {
                if (NeloLog.getNeloSendMode() != NeloSendMode.ONLY_WIFI_WITHOUT_FILE_SAVE) {
                    FileHandler neloFileHandler = new FileHandler(debug);
                    // The file limit is read from NeloLog on every save, so a change to it applies
                    // to the next saved event.
                    neloFileHandler.setMaxFileSize(NeloLog.getMaxFileSize());

                    neloFileHandler.saveNeloEventToDevice(thriftNeloEvent);
                }

                ifCanSend = false;
            }

            if(ifCanSend) {
                // A null connector means nothing is sent and no exception is thrown, so no retry
                // happens.
                localNeloConnector = connectorFactory.getConnector();
                if(localNeloConnector != null) {
                    // Overwrites the project fields from the handle just before sending, so events
                    // built elsewhere carry the current handle values.
                    thriftNeloEvent.setProjectName(handle.projectName);
                    thriftNeloEvent.setProjectVersion(handle.projectVersion);
                    localNeloConnector.sendMessage(thriftNeloEvent, isFirst);
                    printDebugMessage("[Transport] sending log data  [server : "+handle.reportServer+" / port : "+handle.reportPort+"] :  \n"+thriftNeloEvent);
                }
            }
        } catch (Nelo2Exception localNelo2Exception){
            if(isFirst) {
                printDebugMessage("[NELO2] sendNeloEvent Retry (" + System.currentTimeMillis() + ") : Error Occur Retry to Send log..   \n" + localNelo2Exception.getMessage());
                sendNeloEvent(thriftNeloEvent, false);
            }else{
                Log.e("[NELO2-LOGCAT] Transport", "[NELO2] sendNeloEvent (" + System.currentTimeMillis() + ") : Retry Error..   \n" + localNelo2Exception.getMessage());
            }
        }catch (Exception localException) {
            Log.e("[NELO2-LOGCAT] Transport", "[NELO2] (" + System.currentTimeMillis() + ") : error occurred.." + localException.toString() + " / message : " + localException.getMessage());
        } finally {
            // Each attempt closes its own connector, including the nested retry's connector.
            if(localNeloConnector != null) {
                localNeloConnector.close();
            }
        }
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public String getUserID()
    {
        return handle.userId;
    }

    /**
     * Returns the same object as getHandle.
     */
    public NeloHandle getNeloHandle() {
        return handle;
    }

    /**
     * Runs the logcat task and blocks the calling thread with get() until it finishes. An
     * interruption or an execution error returns "-". Otherwise the task result passes through
     * StringUtils.defaultIsNull with "-" as the default.
     */
    public String getLogcatInfo(String buffer){
        try {
            return StringUtils.defaultIsNull( new Nelo2GetLogcatInfo().execute(buffer).get() , "-");
        } catch (InterruptedException e) {
            Log.w("[NELO2-LOGCAT] Transport", "[getLogcatInfo] InterruptedException occur : " + e);
        } catch (ExecutionException e) {
            Log.w("[NELO2-LOGCAT] Transport", "[getLogcatInfo] ExecutionException occur : " + e);
        }

        return "-";
    }
    /**
     * Reads a whole logcat buffer in the background and returns its lines joined with newlines. It
     * returns "-" when the output is empty or an exception occurs, and null when the number of
     * parameters is not exactly one.
     */
    public class Nelo2GetLogcatInfo extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String ... params){
            try {
                if (params!=null && params.length==1){
                    String buffer = params[0];
                    StringBuffer sb = new StringBuffer();
                    // The -d option dumps the buffer and exits, so readLine reaches the end; the
                    // buffer name is inserted into the command as given, and this class passes
                    // main, radio or events.
                    java.lang.Process logcatProcess = Runtime.getRuntime().exec("logcat -b " + buffer + " -d -v threadtime *:D");
                    BufferedReader logcatReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));

                    String readLogcat = "";

                    try {
                        while ( (readLogcat = logcatReader.readLine())!=null ) {
                            sb.append(readLogcat).append("\n");
                        }
                    } finally {
                        logcatProcess.destroy();
                        logcatReader.close();
                    }

                    if(sb.length() > 0) {
                        return sb.toString();
                    }else{
                        Log.w("[NELO2-LOGCAT] Transport", "[Nelo2GetLogcatInfo] Nelo2GetLogcatInfo : [" + buffer + "] read size :  " + sb.length());
                    }
                }else{
                    Log.e("[NELO2-LOGCAT] Transport", "[Nelo2GetLogcatInfo] Nelo2GetLogcatInfo : parameter length is not 1 > "+params.length);
                    return null;
                }
            } catch (IOException ex) {
                Log.e("[NELO2-LOGCAT] Transport", "[Nelo2GetLogcatInfo] Nelo2GetLogcatInfo : get logcat info failed IOException> " + ex.toString() + " / " + ex.getMessage());
            } catch (Exception e) {
                Log.e("[NELO2-LOGCAT] Transport", "[Nelo2GetLogcatInfo] Nelo2GetLogcatInfo : get logcat info failed IOException> " + e.toString() + " / " + e.getMessage());
            }

            return "-";
        }

    	@Override
		protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    /**
     * getNeloEvent receives errorComment as its errorCode argument and errorCode as its
     * errorLocation argument, so errorCode ends up in the Location field. When errorCode is null,
     * Location comes from the throwable's top stack frame. Returns true after queueing; failures
     * surface only as exceptions.
     */
    public boolean sendCrashReport(Nelo2LogLevel logLevel, String errorCode, String errorComment, String body, byte[] file, String dmpFileName, BrokenInfo brokenInfo) throws Nelo2Exception, IOException, ClassNotFoundException {
        handleCheck();
        printDebugMessage("[Transport] sendCrashReport start");

        String logBody = StringUtils.defaultIsNull(body, "Nelo Crash Log");

        // brokenInfo must be non-null here, because its throwable is read twice.
        NeloEvent tempNeloEvent = getNeloEvent( logBody, logLevel.name(), errorComment, errorCode, System.currentTimeMillis() , brokenInfo.getThrowable());

        // The device information bytes are decoded as UTF-8 and stored as the DmpData field.
        tempNeloEvent.putSystemMessage("DmpData", new String(DeviceInfo.getDeviceInformationString(getNeloHandle(), brokenInfo.getThrowable()), "UTF-8"));
        tempNeloEvent.setLogSource("CrashDump");
        // A non-null dmpFileName replaces the SessionID set by getNeloEvent; otherwise the
        // handle's session ID stays.
        if(dmpFileName != null){
            tempNeloEvent.putSystemMessage("SessionID", StringUtils.defaultIsNull(dmpFileName, "-"));
        }
        printDebugMessage("[Transport] sendCrashReport after set ThriftNeloEvent");

        if(enableLogcatMain) {
            tempNeloEvent.putSystemMessage("LogcatMain", getLogcatInfo("main"));
        }

        if(enableLogcatRadio) {
            tempNeloEvent.putSystemMessage("LogcatRadio", getLogcatInfo("radio"));
        }

        if(enableLogcatEvents){
            tempNeloEvent.putSystemMessage("LogcatEvents", getLogcatInfo("events"));
        }
        printDebugMessage("[Transport] sendCrashReport after set Logcat");


        // The event is queued rather than sent, so delivery happens wherever NeloLog drains this
        // queue.
        NeloLog.getLogQueue().put(tempNeloEvent);

        return true;
    }
    /**
     * Same steps as the BrokenInfo overload, with the throwable given directly; when it is null,
     * getNeloEvent adds no Exception or Cause fields.
     */
    public boolean sendCrashReport(Nelo2LogLevel logLevel, String errorCode, String errorComment, String body, byte[] file, String dmpFileName, Throwable throwable) throws Nelo2Exception, IOException, ClassNotFoundException {
        handleCheck();
        printDebugMessage("[Transport] sendCrashReport start");

        String logBody = StringUtils.defaultIsNull(body, "Nelo Crash Log");

        NeloEvent tempNeloEvent = getNeloEvent( logBody, logLevel.name(), errorComment, errorCode, System.currentTimeMillis() , throwable);

        tempNeloEvent.putSystemMessage("DmpData", new String(DeviceInfo.getDeviceInformationString(getNeloHandle(), throwable), "UTF-8"));
        tempNeloEvent.setLogSource("CrashDump");
        if(dmpFileName != null){
            tempNeloEvent.putSystemMessage("SessionID", StringUtils.defaultIsNull(dmpFileName, "-"));
        }
        printDebugMessage("[Transport] sendCrashReport after set ThriftNeloEvent");

        if(enableLogcatMain) {
            tempNeloEvent.putSystemMessage("LogcatMain", getLogcatInfo("main"));
        }

        if(enableLogcatRadio) {
            tempNeloEvent.putSystemMessage("LogcatRadio", getLogcatInfo("radio"));
        }

        if(enableLogcatEvents){
            tempNeloEvent.putSystemMessage("LogcatEvents", getLogcatInfo("events"));
        }
        printDebugMessage("[Transport] sendCrashReport after set Logcat");


        NeloLog.getLogQueue().put(tempNeloEvent);

        return true;
    }

    /**
     * Checks run in order and the first failure throws. An empty userId is not an error: it is
     * replaced with "-" in the handle, so all later events carry "-".
     */
    private void handleCheck() throws Nelo2Exception
    {
        if (TextUtils.isEmpty(handle.reportServer)) {
            throw new Nelo2Exception("Report Server address is invalid");
        }

        if (handle.reportPort <= 0) {
            throw new Nelo2Exception("Report Server port is invalid");
        }

        if (TextUtils.isEmpty(handle.projectName)) {
            throw new Nelo2Exception("Application id is invalid");
        }

        if (handle.timeOut < 0) {
            throw new Nelo2Exception("Timeout is negative");
        }

        if(TextUtils.isEmpty(handle.userId)) {
            handle.userId = "-";
        }
    }

    /**
     * The first character must be alphanumeric and the rest alphanumeric or dots. For example,
     * "2.10.b" passes, ".1" fails on its first character, and "1_0" fails at index 1; null or
     * empty strings fail at once.
     */
    private void versionStringCheck(String versionString) throws Nelo2Exception {
        if ( TextUtils.isEmpty(versionString) ) {
            throw new Nelo2Exception("Version string is invalid.");
        }
        if (!StringUtils.isAlNum(versionString.charAt(0))) {
            throw new Nelo2Exception("Version string is invalid.");
        }
        char tempChar;
        for (int i=1; i<versionString.length(); i++) {
            tempChar = versionString.charAt(i);
            if (!(tempChar == '.' || StringUtils.isAlNum(tempChar))) {
                throw new Nelo2Exception("Version string is invalid.");
            }
        }
    }

    /**
     * Rejects null or empty types, which getLogType would otherwise replace with "nelo2-log".
     */
    public boolean setLogType(String logType) throws Nelo2Exception
    {
        if (logType == null || logType.length() == 0) {
            throw new Nelo2Exception("Log Type  is invalid");
        }
        handle.logType = logType;
        return true;
    }

    /**
     * Returns "nelo2-android" while handle.logSource is empty; sendCrashReport later overrides the
     * source with "CrashDump".
     */
    public String getLogSource() {
        return TextUtils.isEmpty(handle.logSource) ? "nelo2-android" : handle.logSource;
    }

    public String getLogType() {
        return TextUtils.isEmpty(handle.logType) ? "nelo2-log" : handle.logType;
    }
    /**
     * The map is created on first use. A duplicate key overwrites the earlier value, and the pairs
     * are copied into every event built afterwards.
     */
    public boolean putCustomMessage(String key, String value) throws Nelo2Exception
    {
        if (TextUtils.isEmpty(key)) {
            throw new Nelo2Exception("CustomMessage Key is invalid");
        }
        if (handle.customMessage == null) handle.customMessage = new HashMap<String, String>();
        handle.customMessage.put(key, value);
        return true;
    }

    /**
     * Throws when the handle or its context is missing, because host and network lookups need the
     * context. Later puts can overwrite earlier ones: Location is replaced by the top stack frame
     * when errorLocation is null, and callers may replace SessionID afterwards.
     */
    public NeloEvent getNeloEvent(String logBody, String logLevel, String errorCode, String errorLocation, long sendTime, Throwable throwable) throws Nelo2Exception {
        if ( handle == null || handle.androidContext == null) {
            Log.e("[NELO2-LOGCAT] Transport", "[Transport] getThriftNeloEvent : Nelo Handle / Context is null");
            throw new Nelo2Exception("[Init Error]", " Nelo Handle / Context is null");
        }

        NeloEvent tempNeloEvent = new NeloEvent();

        tempNeloEvent.setProjectName(handle.projectName);
        tempNeloEvent.setProjectVersion(handle.projectVersion);
        tempNeloEvent.setLogType(getLogType());
        tempNeloEvent.setLogSource(getLogSource());

        String tempHost = expiredMemoryCache.get("host");
        // On a cache miss the address is looked up and stored again, so the lookup repeats only
        // after the cache drops the entry.
        if (tempHost == null) {
            Log.e("[NELO2-LOGCAT] Transport", "[getNeloEvent] Cache is null");
            tempHost = NetworkUtil.getCurrentNetworkIPAddress(handle.androidContext);
            expiredMemoryCache.put("host", tempHost);
        }

        tempNeloEvent.setHost(tempHost);
        tempNeloEvent.setBody(logBody);

        tempNeloEvent.setSendTime(sendTime);

        tempNeloEvent.putSystemMessage("logLevel", logLevel);
        tempNeloEvent.putSystemMessage("errorCode", errorCode);
        // Can be null when handleCheck has not run; sendCrashReport runs handleCheck first, so
        // there it is at worst "-".
        tempNeloEvent.putSystemMessage("UserId", getUserID());
        tempNeloEvent.putSystemMessage("Location", errorLocation);
        tempNeloEvent.putSystemMessage("SessionID", handle.sessiodID);

        tempNeloEvent.putSystemMessage("Platform", "Android " + android.os.Build.VERSION.RELEASE);
        tempNeloEvent.putSystemMessage("DeviceModel", android.os.Build.MODEL);
        tempNeloEvent.putSystemMessage("NeloSDK", "nelo-android-sdk-0.9.1");
        tempNeloEvent.putSystemMessage("NetworkType", NetworkUtil.getCurrentNetwork(handle.androidContext));
        // Reflects only the value set through setRooted; the default is "Not Rooted".
        tempNeloEvent.putSystemMessage("Rooted", isRooted() ? "Rooted" : "Not Rooted" );

        tempNeloEvent.putSystemMessage("Carrier", getCarrier());
        tempNeloEvent.putSystemMessage("CountryCode", getCountryCode());
        tempNeloEvent.putSystemMessage("Locale", getLocale());


        // for error report
        if(throwable != null){
            tempNeloEvent.putSystemMessage("Exception",  getStackTrace(throwable));
            tempNeloEvent.putSystemMessage("Cause",  getCause(throwable));

            // An explicit errorLocation takes priority; the top stack frame is used only when
            // errorLocation is null and the trace has at least one frame.
            if(errorLocation == null) {
                if (throwable.getStackTrace() != null) {
                    if (throwable.getStackTrace().length > 0) {
                        tempNeloEvent.putSystemMessage("Location",  throwable.getStackTrace()[0].toString());
                    }
                }
            }
        }


        // Copies the current custom pairs into the event one by one.
        if (handle.customMessage != null) {
            Iterator<String> it = handle.customMessage.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                tempNeloEvent.putCustomMessage(key, handle.customMessage.get(key));
            }
        }

        return tempNeloEvent;
    }

    /**
     * Prefers the cause's toString; without a cause it falls back to the throwable's own message,
     * which may be null.
     */
    private String getCause(Throwable throwable){
        return (throwable.getCause() != null ? throwable.getCause().toString() : throwable.getMessage() );
    }

    /**
     * Writes the full printed stack trace, including any "Caused by" sections, into a string
     * through a StringWriter.
     */
    public String getStackTrace(Throwable aThrowable){
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * These flags are read only when a crash report is built, so changes apply to later reports.
     */
    public void setEnableLogcatMain(boolean propertiesValue) {
        enableLogcatMain = propertiesValue;
    }

    public void setEnableLogcatRadio(boolean propertiesValue) {
        enableLogcatRadio = propertiesValue;
    }

    public void setEnableLogcatEvents(boolean propertiesValue) {
        enableLogcatEvents = propertiesValue;
    }

    public boolean isRooted() {
        return isRooted;
    }

    public void setRooted(boolean isRooted) {
        this.isRooted = isRooted;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }


    /**
     * Logs only when the debug flag passed to the constructor is true.
     */
    private void printDebugMessage(String message){
        if(debug){
            Log.d("[NELO2-LOGCAT] Transport", message);
        }
    }
}
