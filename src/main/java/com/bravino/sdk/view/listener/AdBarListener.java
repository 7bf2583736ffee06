package com.bravino.sdk.view.listener;

/**
 * Handed in by the host app (AdView320X50.setAdBarListener) to hear what the ad bar does.
 */
public interface AdBarListener {

	/** A request to the ad server failed; status holds "code: reason". */
	public void onError(String status);

	public void onAnswerSelected(String tag);

	public void onEmptyPacket();

	public void onNewAdPacketRequest();

	public void onCFAOpened();

	public void onCFAClosed();

	public void onAdBarDisplayed();

	public void onAdBarRemoved();

	public void onAdChange();
}
