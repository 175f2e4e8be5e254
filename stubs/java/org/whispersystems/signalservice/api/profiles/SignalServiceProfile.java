// Stand-in for the Signal service library's profile: only named as a type here.
package org.whispersystems.signalservice.api.profiles;

public class SignalServiceProfile {
}
