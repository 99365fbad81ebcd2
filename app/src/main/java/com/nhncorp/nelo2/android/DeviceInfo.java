/*
 * Builds a plain-text device report and returns it as bytes. Each line goes through a PrintStream
 * into an in-memory buffer. The order is build properties, JVM heap, system memory from
 * ActivityManager, this process's Debug.MemoryInfo, internal disk space, display details when a
 * handle is given, and last the throwable's stack trace. An exception stops further output, but
 * whatever was written up to that point is still returned.
 */
package com.nhncorp.nelo2.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.nhncorp.nelo2.android.util.DisplayUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

class DeviceInfo {
	
	/**
	 * Device 에 대한 구성 정보를 추출한다.
	 * 
	 * @param neloHandle
	 * @param throwable
	 * @return deviceInfomation
	 */
	public static byte[] getDeviceInformationString(NeloHandle neloHandle, Throwable throwable) {
		// The report lives in memory only. close() at the end flushes the PrintStream before the
		// bytes are taken.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(baos);

		try {
			printStream.println("Product: " + Build.PRODUCT);
			printStream.println("CPU_ABI: " + Build.CPU_ABI);
			printStream.println("TAGS: " + Build.TAGS);
			printStream.println("VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE);
			printStream.println("MODEL: " + Build.MODEL);
			printStream.println("SDK: " + Build.VERSION.SDK_INT);
			printStream.println("VERSION.RELEASE: " + Build.VERSION.RELEASE);
			printStream.println("DEVICE: " + Build.DEVICE);
			printStream.println("DISPLAY: " + Build.DISPLAY);
			printStream.println("BRAND: " + Build.BRAND);
			printStream.println("BOARD: " + Build.BOARD);
			printStream.println("FINGERPRINT: " + Build.FINGERPRINT);
			printStream.println("ID: " + Build.ID);
			printStream.println("MANUFACTURER: " + Build.MANUFACTURER);
			printStream.println("USER: " + Build.USER);

			// Total amount of memory given to the Java VM, not including any native-heap in use.
			Runtime r = Runtime.getRuntime();
			// Bytes are converted to kB before the cast to int. For example, total 8,388,608 and
			// free 2,097,152 bytes print as total 8192 kB, free 2048 kB, used 6144 kB.
			int totalMemory = (int)(r.totalMemory()/1024);
			int freeMemory = (int)(r.freeMemory()/1024);
			int usedMemory = totalMemory - freeMemory;
			printStream.println("[Runtime memory] total: " + totalMemory + "kB, used: " + usedMemory + "kB, free: " + freeMemory + "kB");

			// Amount of free runtime memory (approximate and for this application)
			if (neloHandle != null && neloHandle.androidContext != null) {
				ActivityManager am = (ActivityManager)neloHandle.androidContext.getSystemService(Context.ACTIVITY_SERVICE);
				if(am != null) {
					ActivityManager.MemoryInfo mia = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(mia);
					// availMem is in bytes, so it is divided by 1024 to print in kB like the other
					// lines.
					int availMem = (int)(mia.availMem / 1024);
					boolean isLowMemory = mia.lowMemory;
					printStream.println("[MemoryInfo] availMem: " + availMem + "kB, lowMemory: " + isLowMemory);
				} else {
					printStream.println("[MemoryInfo] No Information");
				}
			} else {
				printStream.println("[MemoryInfo] No Information");
			}

			// Memory allocated to the application
			Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(memoryInfo);
			// Debug.MemoryInfo fields are already in kB, so they are printed without conversion.
			int dalvikPss = memoryInfo.dalvikPss;
			int dalvikPrivateDirty = memoryInfo.dalvikPrivateDirty;
			int dalvikSharedDirty = memoryInfo.dalvikSharedDirty;
			int nativePss = memoryInfo.nativePss;
			int nativePrivateDirty = memoryInfo.nativePrivateDirty;
			int nativeSharedDirty = memoryInfo.nativeSharedDirty;
			int otherPss = memoryInfo.otherPss;
			int otherPrivateDirty = memoryInfo.otherPrivateDirty;
			int otherSharedDirty = memoryInfo.otherSharedDirty;
			printStream.println("[Debug.MemoryInfo] dalvikPss: " + dalvikPss + "kB, dalvikPrivateDirty: " + dalvikPrivateDirty + "kB, dalvikSharedDirty: " + dalvikSharedDirty + "kB, nativePss: " + nativePss + "kB, nativePrivateDirty: " + nativePrivateDirty + "kB, nativeSharedDirty: " + nativeSharedDirty + "kB, otherPss: " + otherPss + "kB, otherPrivateDirty: " + otherPrivateDirty + "kB, otherSharedDirty: " + otherSharedDirty + "kB");

			// Disk Space
			getDiskSpaceInfo("Internal Disk", printStream, Environment.getDataDirectory());

			// The display section is added only when a handle exists. It uses print, not println,
			// so any line ending must come from the returned string.
			if (neloHandle != null) {
				printStream.print("[Display] " + DisplayUtil.collectDisplays(neloHandle.androidContext));
			}

			// The stack trace comes last, after all device lines.
			if(throwable != null) throwable.printStackTrace(printStream);
		} catch (Exception e) {
			// The error is only logged; the partial report built so far is still returned.
			Log.e("[NELO2-LOGCAT]", "[DeviceInfo] getDeviceInformationString error occur : " + e.getMessage());
		}

		printStream.close();
		return baos.toByteArray();
	}

	/**
	 * disk info
	 * @param name
	 * @param printStream
	 * @param storage
	 */
	private static void getDiskSpaceInfo(String name , PrintStream printStream, File storage) {
		// Block counts are multiplied by the block size as longs before dividing by 1024. For
		// example, block size 4096, 1,000,000 blocks and 250,000 available give total 4,000,000
		// kB, used 3,000,000 kB and free 1,000,000 kB.
		try{
			if(storage != null) {
				StatFs statFs = new StatFs(storage.getPath());
				if(statFs != null) {
					long blockSize = statFs.getBlockSize();
					long blockTotalCount = statFs.getBlockCount();
					long blockAvaliable = statFs.getAvailableBlocks();
					printStream.println("[DiskInfo." + name + "] total: " + blockSize*blockTotalCount/1024 + "kB, used: " + (blockTotalCount-blockAvaliable)*blockSize/1024 + "kB, free: " + blockAvaliable*blockSize/1024 + "kB");
				} else {
					printStream.println("[DiskInfo." + name + "] No information");
				}
			} else {
				printStream.println("[DiskInfo." + name + "] No information");
			}
		} catch (Exception e){
			// An exception, for example from StatFs on an unreadable path, still writes one line,
			// so the report always has an entry for this disk.
			printStream.println("[DiskInfo] " + name + " No information");
		}
	}
}
