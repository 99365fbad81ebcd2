package jp.quatenex.common.cpu;

import android.os.Build;

public class CpuUtil {
    /** True on an x86 or x86_64 device. */
    public static boolean isX86() {
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        return abi != null && abi.startsWith("x86");
    }
}
