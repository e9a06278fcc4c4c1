/*
 * Two constants, Local and Remote; valueOf needs that exact capitalisation.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum ProfileImageSourceType {
    Local, Remote;
}
