/**
 * Loads the unfinished list and then the finished list on its own thread.
 */
final class InitThread extends Thread
{

	InitThread(DownloadListScreen screen)
	{
	}

	/**
	 * 加载未完成列表和已完成列表
	 */
	public final void run()
	{
		ListStorage.loadUnfinishedList();
		ListStorage.loadFinishedList();
	}
}
