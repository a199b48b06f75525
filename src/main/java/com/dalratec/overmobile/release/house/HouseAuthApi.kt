package com.dalratec.overmobile.release.house

import org.json.JSONObject

/**
 * Login and refresh over the House transport; both answer with the native session document.
 */
internal class HouseAuthApi(
    private val transport: HouseHttpTransport,
    private val parser: HouseContractParser,
) : HouseAuthGateway {
    override suspend fun login(
        identifier: String,
        password: HouseSecret,
        installation: HouseInstallation,
    ): HouseNativeSession {
        val body = JSONObject()
            .put("identifier", identifier)
            .put("password", password.reveal())
            .put(
                "installation",
                JSONObject()
                    .put("client_instance_id", installation.clientInstanceId)
                    .put("package_name", installation.packageName)
                    .put("signing_cert_sha256", installation.signingCertSha256)
                    .put("device_name", installation.deviceName)
                    .put("device_model", installation.deviceModel)
                    .put("os_version", installation.osVersion)
                    .put("app_version", installation.appVersion),
            )
        val payload = transport.execute(
            HouseHttpRequest(HouseHttpMethod.POST, "/auth/login", body.toString(), null),
        )
        return parser.parseSessionResponse(payload)
    }

    override suspend fun refresh(
        refreshToken: HouseSecret,
        clientInstanceId: String,
    ): HouseNativeSession {
        val body = JSONObject()
            .put("refresh_token", refreshToken.reveal())
            .put("client_instance_id", clientInstanceId)
        val payload = transport.execute(
            HouseHttpRequest(HouseHttpMethod.POST, "/auth/refresh", body.toString(), null),
        )
        return parser.parseSessionResponse(payload)
    }
}
