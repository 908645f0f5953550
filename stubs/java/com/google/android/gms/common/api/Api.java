// Stand-in for Google Play services (client API and the on-device host): names an API a client asks for.
package com.google.android.gms.common.api;

public final class Api {
}
