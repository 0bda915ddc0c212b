/*
 * Carries one user's account data as plain mutable fields: identity, contact details, timezone,
 * renewal, call counters, vacation setting, PIN and token.
 */
package com.alnofen.callr.model;

import java.io.Serializable;

/**
 * Declared Serializable; Java serialization of an instance succeeds only if its vacation_mode
 * value is serializable too, because that field is not transient.
 */
public class CallrUser implements Serializable{


    private String referral_url;
    private VacationMode vacation_mode;
    private String renew_date;
    private String picture;
    /**
     * Primitive fields such as onboarded, verified, id, calls and calls_monthly read false or 0
     * until set, so an unset value can't be told apart from a real false or zero.
     */
    private boolean onboarded;
    private int id;
    private boolean verified;
    private String email;
    private String full_name;
    private String timezone;
    /**
     * The PIN and token are kept as plain strings and are written out by Java serialization along
     * with the other fields, since neither is transient.
     */
    private String security_pin;
    private String token;
    private int calls;
    private int calls_monthly;


    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public int getCalls() {
        return calls;
    }

    /**
     * Stores any int, negative values included, with no range check; the same holds for
     * setCalls_monthly and setId.
     */
    public void setCalls(int calls) {
        this.calls = calls;
    }

    public int getCalls_monthly() {
        return calls_monthly;
    }

    public void setCalls_monthly(int calls_monthly) {
        this.calls_monthly = calls_monthly;
    }



    public String getReferral_url() {
        return referral_url;
    }

    public void setReferral_url(String referral_url) {
        this.referral_url = referral_url;
    }

    public VacationMode getVacation_mode() {
        return vacation_mode;
    }

    public void setVacation_mode(VacationMode vacation_mode) {
        this.vacation_mode = vacation_mode;
    }



    public String getRenew_date() {
        return renew_date;
    }

    public void setRenew_date(String renew_date) {
        this.renew_date = renew_date;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public boolean isOnboarded() {
        return onboarded;
    }

    public void setOnboarded(boolean onboarded) {
        this.onboarded = onboarded;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }




    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getSecurity_pin() {
        return security_pin;
    }

    public void setSecurity_pin(String security_pin) {
        this.security_pin = security_pin;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
