package unnamed;

/**
 * One request waiting in ResourceManager's queue. A type 1 node is a batch of asset keys joined
 * by ',' that takes further keys until it is sealed: full, or old enough that flushQueue sends it.
 * Other nodes hold one request and are sealed at once.
 */
public final class QueueNode
{
	public static final int batchSize = 20;
	public static final int batchDelay = 50;

	public QueueNode next;
	public String text;
	public int type;
	private int count;
	private long started;

	public void setTextBatch(String key)
	{
		setText(key, 1);
		count = 1;
		started = System.currentTimeMillis();
	}

	public void appendText(String key)
	{
		text = text + "," + key;
		count++;
	}

	public void setText(String value)
	{
		setText(value, 1);
	}

	public void setText(String value, int requestType)
	{
		text = value;
		type = requestType;
		count = 0;
	}

	public boolean isSealed()
	{
		return count == 0 || count >= batchSize || System.currentTimeMillis() - started >= batchDelay;
	}
}
