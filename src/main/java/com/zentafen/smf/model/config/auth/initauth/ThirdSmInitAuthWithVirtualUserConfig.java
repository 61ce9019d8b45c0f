/*
 * Starts the virtual-user variant of third-party SMS authentication with type SM_THIRD_2. It holds
 * only a phone number, unlike ThirdSmInitAuthConfig, which also needs an ID number.
 */
package com.zentafen.smf.model.config.auth.initauth;

import com.zentafen.smf.constant.AuthType;

public class ThirdSmInitAuthWithVirtualUserConfig extends InitAuthConfig {
    private final String phone;

    public ThirdSmInitAuthWithVirtualUserConfig(String userAccount, String phone) {
        super(AuthType.SM_THIRD_2, userAccount);
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
}
