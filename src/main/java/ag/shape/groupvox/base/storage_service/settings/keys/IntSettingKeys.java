/*
 * Keys for int-valued settings; each constant's name is its stored key.
 */
package ag.shape.groupvox.base.storage_service.settings.keys;

public enum IntSettingKeys
{
	CONNECT_VIA,
	LAST_GATE_PORT,
	PROXY_PORT,
}
