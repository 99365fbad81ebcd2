package com.nhncorp.nelo2.android;

import android.text.TextUtils;

import com.nhncorp.nelo2.android.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 
 * Nelo Event
 * 
 * <p>
 * Nelo Server Log Field Value
 * </p>
 * <p>
 * Nelo Handler 내부에서 접근
 * </p>
 *
 */
public class NeloEvent implements Serializable {

	// reserved fields
	/**
	 * Host : 로그 발생 서버의 Host
	 * 기본 : localhost
	 */
	private String host;
	
	/**
	 * Project Name : Runtime 시점에서 설정
	 */
	private String projectName;

	/**
	 * Project Version : Runtime 시점에서 설정
	 */
	private String projectVersion;

	/**
	 * Log Type
	 * 기본 : nelo2-android
	 */
	private String logType;

	/**
	 * Log Source
	 * 기본 : nelo2-android
	 */
	private String logSource;

	/**
	 * Body
	 */
	private String body;

	/**
	 * SendTime : "Current Time(ms) - 1970" 값 For Nelo
	 */
	private long sendTime;

	// additional(extended) fields
	/**
	 * Additional Added(Extended) Fields
	 */
	private HashMap<String, String> fields;

	/**
	 * <p>
	 * Generate Nelo Event
	 * </p>
	 */
	public NeloEvent() {
		// FileHandler serializes these objects to its file. No serialVersionUID is declared, so
		// the computed one changes when the fields change, and events saved by an earlier build no
		// longer read back.
		host = null;
		projectName = null;
		projectVersion = null;
		logType = null;
		logSource = null;
		body = null;
		// -1 marks the time as unset. getSendTime replaces it with the current time on first read.
		sendTime = -1;
		fields = new HashMap<String, String>();
	}

	/**
	 * Host 값 반환
	 * 
	 * @return Host Name
	 */
	public String getHost() {
		// A null host is reported as "localhost", while toString shows the raw field.
		return StringUtils.defaultIsNull(host, "localhost");
	}

	/**
	 * Host 값 설정
	 * 
	 * @param host
	 *            host name
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * ProjectName 값 반환
	 * 
	 * @return 프로젝트 명
	 */
	public String getProjectName() {
		// Unlike host, type, source and body, no default is substituted here.
		return projectName;
	}

	/**
	 * 프로젝트 명 설정
	 * 
	 * @param projectName
	 *            프로젝트 명
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * Project Version
	 * 
	 * @return 프로젝트 버전
	 */
	public String getProjectVersion() {
		return projectVersion;
	}

	/**
	 * 프로젝트 버전 설정
	 * 
	 * @param projectVersion
	 *            프로젝트 버전
	 */
	public void setProjectVersion(String projectVersion) {
		this.projectVersion = projectVersion;
	}

	/**
	 * LogType 값 반환
	 * 
	 * @return log type
	 */
	public String getLogType() {
		return StringUtils.defaultIsNull(logType, "nelo2-android");
	}

	/**
	 * LogType 설정
	 * 
	 * @param logType
	 *            log type
	 */
	public void setLogType(String logType) {
		this.logType = logType;
	}

	/**
	 * LogSoure 값 반환
	 * 
	 * @return log source
	 */
	public String getLogSource() {
		return StringUtils.defaultIsNull(logSource, "nelo2-android");
	}

	/**
	 * LogSource 값 설정
	 * 
	 * @param logSource
	 *            log source
	 */
	public void setLogSource(String logSource) {
		this.logSource = logSource;
	}

	/**
	 * logBody 값 반환
	 * 
	 * @return log body
	 */
	public String getBody() {
		return StringUtils.defaultIsNull(body, "Nelo Log");
	}

	/**
	 * 로그 바디 설정
	 * 
	 * @param body
	 *            log body
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * SendTime 값 반환
	 * 
	 * @return log time
	 */
	public long getSendTime() {
		// Any negative value counts as unset, so the timestamp is taken at the first read, not at
		// construction. Later reads return the same value, in milliseconds since 1970.
		if (sendTime < 0) {
			sendTime = System.currentTimeMillis();
		}
		return sendTime;
	}

	/**
	 * SendTime 값 설정
	 * 
	 * @param sendTime
	 *            log Time
	 */
	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	/**
	 * BlackBox Fields 반환
	 * 
	 * @return Extended(Additional Fields) 값
	 */
	public HashMap<String, String> getFields() {
		// Never returns null. The returned map is the live one, so changes through it affect this
		// event.
		if (fields == null) {
			fields = new HashMap<String, String>();
		}
		return fields;
	}

	/**
	 * System % 접두어) 필드 추가
	 * 
	 * @param key
	 *            get event key value
	 * @param value
	 *            get event key value
	 */
	public void putSystemMessage(String key, String value) {
		if (fields == null) {
			fields = new HashMap<String, String>();
		}
		// Entries with an empty key or an empty value are dropped without notice, unlike
		// putCustomMessage. A repeated key overwrites.
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			fields.put(key, value);
		}
	}

	/**
	 * Custom(Additional) 키-값 추가. 값이 비어있으면 "-" 로 저장됨.
	 * 
	 * @param key
	 *            Additional Value Key
	 * @param value
	 *            Additional Value Value
	 */
	public void putCustomMessage(String key, String value) {
		if (fields == null) {
			fields = new HashMap<String, String>();
		}
		// An empty key is ignored. An empty or null value is stored as "-", e.g. ("user", "")
		// stores "-". A repeated key overwrites.
		if (!TextUtils.isEmpty(key)) {
			if (TextUtils.isEmpty(value)) {
				fields.put(key, "-");
			} else {
				fields.put(key, value);
			}
		}
	}
	private String printFields() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		// HashMap iteration, so the printed field order is not fixed.
		for (String key : fields.keySet()) {
			sb.append("\t").append("[ Key : " + key + " / Value : " + fields.get(key)).append(" ]\n");
		}
		sb.append("\n");
		
		return sb.toString();
	}

	@Override
	public String toString() {
		// Prints raw fields, so unset values appear as null, and sendTime shows -1 until
		// getSendTime is called.
		return "NeloEvent{" +
			"\n\thost='" + host + '\'' +
			",\n\tprojectName='" + projectName + '\'' +
			",\n\tprojectVersion='" + projectVersion + '\'' +
			",\n\tlogType='" + logType + '\'' +
			",\n\tlogSource='" + logSource + '\'' +
			",\n\tbody='" + body + '\'' +
			",\n\tsendTime=" + sendTime +
			",\n\tfields=" + printFields() +
			'}';
	}
}
