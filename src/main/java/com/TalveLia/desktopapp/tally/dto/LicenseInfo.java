package com.TalveLia.desktopapp.tally.dto;

import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Plain mutable holder with Lombok-generated accessors, equality and toString, all built over
 * every field. Fields use wrapper types, so after the no-argument constructor each one is null,
 * and a null flag means unset rather than false. Lombok names accessors for Boolean wrappers with
 * get/set, so isAdmin becomes getIsAdmin() and setIsAdmin(). Equality and hash change whenever a
 * setter runs, so an instance should not be mutated while used as a hash key.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor(force = true)
public class LicenseInfo {

    /**
     * The Ending At.
     */
    private LocalDate endingAt;
    /**
     * The User name.
     */
    private String userName;
    /**
     * The Serial number.
     */
    private Integer serialNumber;
    /**
     * The Module name.
     */
    private String moduleName;
    /**
     * The Mac address.
     */
    private String macAddress;
    /**
     * The Windows version.
     */
    private String windowsVersion;
    /**
     * The Ip address.
     */
    private String ipAddress;
    /**
     * The Is admin.
     */
    private Boolean isAdmin;
    /**
     * The System name.
     */
    private String systemName;
    /**
     * The Is educational mode.
     */
    private Boolean isEducationalMode;
    /**
     * The Is silver.
     */
    private Boolean isSilver;
    /**
     * The Is gold.
     */
    private Boolean isGold;
    /**
     * The Is indian.
     */
    private Boolean isIndian;
    /**
     * The Remote serial number.
     */
    private Integer remoteSerialNumber;
    /**
     * The Is remote access mode.
     */
    private Boolean isRemoteAccessMode;
    /**
     * The Is lic client mode.
     */
    private Boolean isLicClientMode;
    /**
     * The Application path.
     */
    private String applicationPath;
    /**
     * The Data path.
     */
    private String dataPath;
    /**
     * The User level.
     */
    private String userLevel;
    /**
     * The Plan name.
     */
    private String planName;
    /**
     * The Current path.
     */
    private String currentPath;
    /**
     * The System date.
     */
    private LocalDate systemDate;
    /**
     * The System time.
     */
    private String systemTime;
    /**
     * The System time hms.
     */
    private String systemTimeHms;
    /**
     * The Is windows.
     */
    private Boolean isWindows;
    /**
     * The Windows user.
     */
    private String windowsUser;
    /**
     * The Running ipv4 addr.
     */
    private String runningIPv4Addr;
    /**
     * The Running ipv6 addr.
     */
    private String runningIPv6Addr;
    /**
     * The Is osx 64.
     */
    private Boolean isOsx64;
    /**
     * The Tally in admin mode.
     */
    private Boolean tallyInAdminMode;
    /**
     * The Uac status.
     */
    private Boolean uacStatus;

}
