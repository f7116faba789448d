package net.zalsalio.support;

import com.google.android.gms.common.api.GoogleApiClient;

public interface IGoogleApi {
    GoogleApiClient getGoogleApiClient();
}
