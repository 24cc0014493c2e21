package com.evvinia.wrench.ui;

public class Credentials {

    private String username;
    private String password;

    public Credentials(final String userPassCombo) {
        // The input is split on single spaces only, so "alice secret" gives username "alice" and
        // password "secret", and any further tokens are ignored.
        final String[] split = userPassCombo.split(" ");
        // Input with no space, including a blank line, leaves both fields null.
        if (split.length > 1) {
            this.username = split[0];
            this.password = split[1];
        }
    }

    public Credentials(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Must stay consistent with equals. Both use password and username and treat null fields as
     * equal only to null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Credentials other = (Credentials) obj;
        if (password == null) {
            if (other.password != null) {
                return false;
            }
        } else if (!password.equals(other.password)) {
            return false;
        }
        if (username == null) {
            if (other.username != null) {
                return false;
            }
        } else if (!username.equals(other.username)) {
            return false;
        }
        return true;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

}
