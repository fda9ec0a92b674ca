/**
 * An exception which holds its position in the input and a nested cause.
 * 
 * 
 */
public final class PositionedException extends Exception {

  /** Previous exception. */
  private Throwable cause = null;
  
	/**
	 * Constructor generating message which tells exception's cause and position in the input.
	 * 
	 * @param msg An human-readable error message.
	 * @param pos Offset in the input.
	 * @param previous The previous exception to store as inner exception.
	 */
	public PositionedException(final String msg, final Integer pos, final Throwable previous) {
		
		// Each part is present only if given, e.g. "bad tag (position:12) caused by: x"; all null
		// gives an empty message.
		super((msg == null ? "" : msg + " ")
			  + (pos == null ? "" : "(position:" + pos.intValue() + ") ")
			  + (previous == null ? "" : "caused by: " + previous));
		
		// Kept in a field of its own so printStackTrace can print the cause's own trace.
		cause = previous;
	}
	
  /**
   * Print the stacktrace with its originals.
   */
  public final void printStackTrace() {
    if (null == cause)
      super.printStackTrace();
    else
      synchronized (System.err) {
        System.err.println(super.getMessage() + "; nested exception is:");
        cause.printStackTrace();
      }
  } // end printStackTrace()

}
