/*
 * Base for model objects keyed by a non-null string id, with a free-form tag that callers attach.
 */
package ag.shape.groupvox.base.model.base;

import java.security.InvalidParameterException;

public abstract class BaseObject {
	protected String mId;
	protected Object mTag;

	protected BaseObject(String id) {
		if (id == null) {
			throw new InvalidParameterException("id can't be null");
		}
		this.mId = id;
	}

	public String getId() {
		return mId;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		this.mTag = tag;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// An exact class match is required, so instances of two different subclasses that share an
		// id stay unequal.
		if (o == null || getClass() != o.getClass()) return false;

		BaseObject that = (BaseObject) o;

		return mId.equals(that.mId);
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}
}
