package galtalix;

/* Interface definition for "listeners";
 * e.g. progress bars which will be updated.
 */
public interface ProgressListener {
	// Update the state of progress.  Try not to call this too frequently.
	public void setProgress(double progress);
	
	// Optional message strings a task may want to display.
	public void setMessage(String msg);
	
	// Request for the progress bar to redraw the bar to the new state.
	public void repaint();
}
