/*
 * Contract for objects that track a modified flag and a last-modified timestamp.
 */
package ag.shape.groupvox.base.model.interfaces;

public interface IModifiableObject {
	boolean isModified();

	void updateLastModified();

	long getLastModified();

	void setLastModified(long lastModified);

	void setModified(boolean modified);
}
