/* Stand-in for the device's native library "native-lib" (CheckSimulator.androidIsSimulator):
 * looks for the Android emulator's own marks on the machine it runs on (qemu device files and
 * libraries, a goldfish/ranchu board in /proc) and answers 10 when it finds one (the value
 * SimulatorChecker reads as an emulator), else 0. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static const char *marker_files[] = {
    "/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud", "/dev/socket/genyd",
    "/system/lib/libc_malloc_debug_qemu.so", "/system/bin/qemu-props", "/sys/qemu_trace",
    "/dev/socket/baseband_genyd", NULL
};

static int file_mentions(const char *path, const char *a, const char *b) {
    char line[512];
    int found = 0;
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    while (!found && fgets(line, sizeof line, f))
        found = strstr(line, a) != NULL || strstr(line, b) != NULL;
    fclose(f);
    return found;
}

JNIEXPORT jint JNICALL Java_cn_mividor_check_1simulator_library_CheckSimulator_androidIsSimulator(
        JNIEnv *env, jclass cls) {
    for (int i = 0; marker_files[i]; i++)
        if (access(marker_files[i], F_OK) == 0) return 10;
    if (file_mentions("/proc/cpuinfo", "goldfish", "ranchu")) return 10;
    if (file_mentions("/proc/tty/drivers", "goldfish", "ranchu")) return 10;
    return 0;
}
