/*
 * Describes a guide as the API lists it, adding institution, access-request email fields, a public
 * flag and keywords to the BaseEGuide fields, which it passes on unchanged. Because a no-argument
 * constructor exists, Gson starts from its values, so fields missing from the JSON keep them.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

open class EGuide(id: Int, order: Int,
                  loginRequired: Boolean,
                  name: String,
                  slug: String,
                  val institution: Institution,
                  @SerializedName("access_request_email_address") val accessRequestEmailAddress: String?,
                  @SerializedName("access_request_email_body") val accessRequestEmailBody: String,
                  @SerializedName("access_request_email_subject") val accessRequestEmailSubject: String,
                  homeBannerImage: String?,
                  actionBarLogo: String?,
                  appIcon: String?,
                  trackingId: String?,
                  actionBarColorString: String?,
                  @SerializedName("public_app") val publicApp: Boolean = false,
                  val keywords: String? = null,
                  iconShape: String = EGuideContent.ICON_SHAPE_CIRCLE
) : BaseEGuide(id, order, loginRequired, name, slug, homeBannerImage, actionBarLogo, actionBarColorString, appIcon, trackingId, iconShape) {

    /**
     * id and order 0, no login, empty name, slug and access-request strings, a fresh Institution
     * and null images, tracking id and color; publicApp false, keywords null, circle icons.
     */
    constructor() : this(0, 0, false, "", "", Institution(), "", "", "", null, null, null, null, null)
}
