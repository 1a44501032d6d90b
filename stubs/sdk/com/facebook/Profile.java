// Stand-in for the Facebook SDK (a sign-in service): the signed-in user's profile, set with the token.
package com.facebook;

public class Profile {
    private static Profile current;
    private final String firstName, lastName;

    public Profile(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        // Kept in memory only; the SDK also caches it.
        current = profile;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
