/*
 * Names the int settings; constant names are their storage keys.
 */
package ag.shape.groupvox.storage_service.settings.keys;

public enum IntSettingKeys {
    CONNECT_VIA,
    LAST_GATE_PORT,
    PROXY_PORT;
}
