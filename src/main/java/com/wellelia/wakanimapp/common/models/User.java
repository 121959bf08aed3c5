/*
 * Plain holder for the signed-in account: identity, display data, the token pair and flags such as
 * moderator, locked and trial. It is filled either field by field, through the no-argument
 * constructor and the setters, or all at once through the full constructor. Only
 * isAccountValidSVOD computes anything. It compares svodEndDateUtc with the device clock at call
 * time, so its answer can change between calls with no setter involved.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.Date;

/**
 * Account of the signed-in user, as parsed from /api/user and stored in the user table.
 * The SVOD subscription counts only while its end date lies in the future.
 */
public class User {

    private String userId;
    private String avatar;
    private int accountType;
    /**
     * Stored flag kept apart from the date check; isAccountValidSVOD never reads it.
     */
    private boolean isSVODAvailable;
    /**
     * Null means no subscription. The getter and setter hand over the same Date object, so a
     * caller that mutates it changes this user.
     */
    private Date svodEndDateUtc;
    private String displayName;
    /**
     * No expiry is stored alongside the tokens.
     */
    private String accessToken;
    private String refreshToken;
    /**
     * Kept as the raw string, not parsed into a Date, so no format is enforced.
     */
    private String createdDate;
    private boolean isModerator;
    private boolean userHasBought;
    private boolean isLocked;
    private String secret;
    private boolean isTrialAvailable;

    public User() {

    }

    /**
     * Parameters follow the field order above. Neighbours often share a type, such as the two
     * token strings or the three booleans after createdDate, so swapped arguments still compile.
     */
    public User(String userId, String avatar, int accountType, boolean isSVODAvailable, Date svodEndDateUtc,
                String displayName, String accessToken, String refreshToken, String createdDate, boolean isModerator,
                boolean userHasBought, boolean isLocked, String secret, boolean isTrialAvailable) {
        this.userId = userId;
        this.avatar = avatar;
        this.accountType = accountType;
        this.isSVODAvailable = isSVODAvailable;
        this.svodEndDateUtc = svodEndDateUtc;
        this.displayName = displayName;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.createdDate = createdDate;
        this.isModerator = isModerator;
        this.userHasBought = userHasBought;
        this.isLocked = isLocked;
        this.secret = secret;
        this.isTrialAvailable = isTrialAvailable;
    }

    /**
     * True while the subscription end date is after now. A user without an end date has no
     * subscription.
     */
    public boolean isAccountValidSVOD() {
        // Example: an end date one hour ahead gives true. An end date equal to now, or earlier,
        // gives false, because after is strict.
        return svodEndDateUtc != null && svodEndDateUtc.after(new Date());
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public boolean isSVODAvailable() {
        return isSVODAvailable;
    }

    /**
     * Setter names drop the field's is prefix: setSVODAvailable writes isSVODAvailable.
     */
    public void setSVODAvailable(boolean SVODAvailable) {
        isSVODAvailable = SVODAvailable;
    }

    public Date getSVODEndDateUtc() {
        return svodEndDateUtc;
    }

    public void setSVODEndDateUtc(Date svodEndDateUtc) {
        this.svodEndDateUtc = svodEndDateUtc;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isModerator() {
        return isModerator;
    }

    public void setModerator(boolean moderator) {
        isModerator = moderator;
    }

    public boolean userHasBought() {
        return userHasBought;
    }

    public void setUserHasBought(boolean userHasBought) {
        this.userHasBought = userHasBought;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public boolean isTrialAvailable() {
        return isTrialAvailable;
    }

    public void setTrialAvailable(boolean trialAvailable) {
        isTrialAvailable = trialAvailable;
    }
}
