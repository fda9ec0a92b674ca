final class FlagThread extends Thread
{
	private final boolean enabled;

	/**
	 * The flag is passed unchanged to saveUnfinishedList.
	 */
	FlagThread(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Redirect to {@link ListStorage}'s saveUnfinishedList() method.
	 * 保存未完成列表
	 */
	public final void run()
	{
		ListStorage.saveUnfinishedList(enabled);
	}
}
