package ru.drasazo.ordermachine.util;

import timber.log.Timber;

/**
 * Debug tree that tags every log line at every priority with the same suffix.
 */
public class LogTree extends Timber.DebugTree{

	// add [Drasazo] suffix to all logs tags
	@Override
	protected void log(int priority,String tag, String message, Throwable t) { super.log(priority, tag+"[Drasazo]", message, t); }

}
