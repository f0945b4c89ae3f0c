/*
 * Holds one install configuration: a data pack name, a target path, an optional secondary move
 * name and path, and a version name. The version name is released only when the device's Android
 * SDK level falls inside a configured range. Unset strings stay null and unset levels stay 0.
 */
package studio.dorvibex.exagear.installer.Util;

import android.os.Build;

public class InstallConfigUtil {
    private String DataPackName = null;
    private String TargetPath = null;
    private String VersionName = null;
    private String OtherMoveName = null;
    private String OtherMovePath = null;
    private int TargetVersion = 0;
    private int MinVersion = 0;

    public void setDataPackName(String dataPackName) {
        this.DataPackName = dataPackName;
    }

    public void setTargetPath(String targetPath) {
        this.TargetPath = targetPath;
    }

    public void setVersionName(String versionName) {
        this.VersionName = versionName;
    }

    public void setTargetVersion(int targetVersion) {
        this.TargetVersion = targetVersion;
    }

    public void setMinVersion(int minVersion) {
        this.MinVersion = minVersion;
    }

    public String getDataPackName() {
        return DataPackName;
    }

    public String getTargetPath() {
        return TargetPath;
    }

    /**
     * Returns VersionName only when it is set, both SDK bounds are non-zero, and MinVersion ≤
     * SDK_INT ≤ TargetVersion, with both ends inclusive; otherwise it returns null. Example:
     * bounds 21 and 28 give the name on SDK 26 and null on SDK 29.
     */
    public String getInstallVersion() {
        if (this.VersionName != null && TargetVersion != 0 && MinVersion != 0) {
            if (Build.VERSION.SDK_INT >= MinVersion && Build.VERSION.SDK_INT <= TargetVersion) {
                return this.VersionName;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Skips the null, zero and SDK range checks and returns whatever name was set.
     */
    public String getInstallVersionForce() {
        return this.VersionName;
    }

    public void setOtherMoveName(String s) {
        this.OtherMoveName = s;
    }

    public void setOtherMovePath(String s) {
        this.OtherMovePath = s;
    }

    public String getOtherMoveName() {
        return this.OtherMoveName;
    }

    public String getOtherMovePath() {
        return this.OtherMovePath;
    }

    /**
     * The two OtherMove fields are left out of this string.
     */
    @Override
    public String toString() {
        return "DataPackName=" + this.DataPackName + "&Targetpath=" + this.TargetPath + "&VersionName=" + this.VersionName + "&TargetVersion=" + this.TargetVersion + "&MinVersion=" + this.MinVersion;
    }
}
