/*
 * Holds the startup parameters built from one home directory and an SDK level, and supports
 * value-based comparison and printing of them. The constructor fills every field from those two
 * arguments: the directory becomes the home path, its compatibility copy and the working
 * directory, and the config path is derived from it. Each value is stored twice, once under a
 * hyphenated serialized key and once in a field read directly. Equality, hashing and toString all
 * cover the same eight fields.
 */
package app.kernel2;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class InitParams {

    // The annotated fields are the serialized copies; the public ones are read by code.
    @SerializedName("home-dir")
    private final String homeDir;

    @SerializedName("version")
    private final int version;
    public final String homeDirPath;

    @SerializedName("home-dir-path")
    private final String homeDirPathCompat;

    @SerializedName("cwd")
    private final String cwd;

    @SerializedName("config-path")
    private final String configPath;
    public final int sdkInt;

    @SerializedName("sdk-int")
    private final int sdkIntCompat;

    public InitParams(String homeDir, int sdkInt) {
        // The config file always sits directly in the home directory; for "/data/home" this yields
        // "/data/home/config.yaml". A null homeDir throws here, so every string field ends up
        // non-null.
        String configPath = homeDir.concat("/config.yaml");
        Intrinsics.checkNotNullParameter(configPath, "configPath");
        this.homeDir = homeDir;
        // The version is fixed at 0 for every instance.
        this.version = 0;
        this.homeDirPath = homeDir;
        this.homeDirPathCompat = homeDir;
        // The working directory starts out as the home directory itself.
        this.cwd = homeDir;
        this.configPath = configPath;
        this.sdkInt = sdkInt;
        this.sdkIntCompat = sdkInt;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InitParams)) {
            return false;
        }
        InitParams initParams = (InitParams) obj;
        // Two instances are equal only when all eight fields match; areEqual compares the strings
        // by value, not by reference.
        return Intrinsics.areEqual(this.homeDir, initParams.homeDir) && this.version == initParams.version && Intrinsics.areEqual(this.homeDirPath, initParams.homeDirPath) && Intrinsics.areEqual(this.homeDirPathCompat, initParams.homeDirPathCompat) && Intrinsics.areEqual(this.cwd, initParams.cwd) && Intrinsics.areEqual(this.configPath, initParams.configPath) && this.sdkInt == initParams.sdkInt && this.sdkIntCompat == initParams.sdkIntCompat;
    }

    public final int hashCode() {
        // The hash follows the usual multiply-by-31 chain in field order, starting from homeDir.
        // It calls hashCode on the strings directly, which relies on the constructor having made
        // them non-null.
        return Integer.hashCode(this.sdkIntCompat) + ((Integer.hashCode(this.sdkInt) + ((this.configPath.hashCode() + ((this.cwd.hashCode() + ((this.homeDirPathCompat.hashCode() + ((this.homeDirPath.hashCode() + ((Integer.hashCode(this.version) + (this.homeDir.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    /**
     * The printed form lists the fields in declaration order, with the same names as the fields.
     */
    public final String toString() {
        String homeDir = this.homeDir;
        int version = this.version;
        String homeDirPathCompat = this.homeDirPathCompat;
        String cwd = this.cwd;
        String configPath = this.configPath;
        int sdkIntCompat = this.sdkIntCompat;
        StringBuilder sb = new StringBuilder("InitParams(homeDir=");
        sb.append(homeDir);
        sb.append(", version=");
        sb.append(version);
        sb.append(", homeDirPath=");
        sb.append(this.homeDirPath);
        sb.append(", homeDirPathCompat=");
        sb.append(homeDirPathCompat);
        sb.append(", cwd=");
        sb.append(cwd);
        sb.append(", configPath=");
        sb.append(configPath);
        sb.append(", sdkInt=");
        sb.append(this.sdkInt);
        sb.append(", sdkIntCompat=");
        sb.append(sdkIntCompat);
        sb.append(")");
        return sb.toString();
    }
}
