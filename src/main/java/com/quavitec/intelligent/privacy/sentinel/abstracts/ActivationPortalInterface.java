package com.quavitec.intelligent.privacy.sentinel.abstracts;

import com.quavitec.intelligent.privacy.sentinel.api.responses.InstalledPackagesApiResponse;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.models.profile.InstalledPackagesOnTheDevice;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Activation portal endpoints, relative to the base URL each caller gives Retrofit (with Gson):
 * <ul>
 * <li>POST trafficControllerAttribute - body: TrafficControllerAttributes as JSON (packageName,
 * serialNumber, appVersionName, trackerDefinitionVersion, timeZoneId). Answer: a JSON string whose
 * text is a TrafficControllerAttributes JSON object (callers parse that text again with Gson).</li>
 * <li>GET trafficControllerAttributeForType?packageName=&amp;serialNumber=&amp;appVersionName=
 * &amp;trackerDefinitionVersion=&amp;timeZoneId= - answer: a TrafficControllerAttributes JSON object.</li>
 * <li>POST scannedPackages - body: InstalledPackagesOnTheDevice as JSON. Answer: an
 * InstalledPackagesApiResponse JSON object (result, errorCode, errorReason).</li>
 * </ul>
 */
public interface ActivationPortalInterface {

    @POST("trafficControllerAttribute")
    Call<String> getTrafficControllerAttribute(@Body TrafficControllerAttributes trafficControllerAttributes);

    @GET("trafficControllerAttributeForType")
    Call<TrafficControllerAttributes> getTrafficControllerAttributeForType(
            @Query("packageName") String packageName,
            @Query("serialNumber") String serialNumber,
            @Query("appVersionName") String appVersionName,
            @Query("trackerDefinitionVersion") String trackerDefinitionVersion,
            @Query("timeZoneId") String timeZoneId);

    @POST("scannedPackages")
    Call<InstalledPackagesApiResponse> scannedPackages(@Body InstalledPackagesOnTheDevice installedPackagesOnTheDevice);
}
