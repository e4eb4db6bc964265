/*
 * Records whether an ad was shown, clicked and closed, and reports each change to registered
 * listeners as a property change named "showed", "clicked" or "closed". Listeners must be added
 * before the setters run to hear those events.
 */
package com.torvito;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

class AdStatus {
	private final PropertyChangeSupport mSupport = new PropertyChangeSupport(this);
	private boolean mClicked = false;
	private boolean mClosed = false;
	private boolean mShowed = false;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		mSupport.addPropertyChangeListener(listener);
	}

	public void setClicked(boolean clicked) {
		boolean old = mClicked;
		mClicked = clicked;
		// PropertyChangeSupport fires only when old and new differ, so calling setClicked(true)
		// twice notifies once.
		mSupport.firePropertyChange("clicked", old, clicked);
	}

	public void setClosed(boolean closed) {
		boolean old = mClosed;
		mClosed = closed;
		mSupport.firePropertyChange("closed", old, closed);
	}

	public void setShowed(boolean showed) {
		boolean old = mShowed;
		mShowed = showed;
		mSupport.firePropertyChange("showed", old, showed);
	}

	/**
	 * Sets the fields directly, so listeners are not told of the reset, and a later set to true
	 * fires again.
	 */
	public void reset() {
		mClicked = false;
		mClosed = false;
		mShowed = false;
	}
}
