/*
 * The logged-in user. LoginActivity builds it with Gson from the server's userInfo object and
 * stores it through UserInfo. Gson fills the fields by these names, so renaming a field stops it
 * being read.
 */
package com.vellatra.browser.model;

public class User {

    private String id;
    private String name;
    private String pic;
    private String mobile;
    private String nickname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
