/**
 * Keeps a singly linked list behind an empty sentinel node that head always points to, so clear
 * only cuts the sentinel's link. Tail marks the last node so that add runs in constant time, and
 * cursor marks where insertAfterCursor puts new nodes. Positions count from the sentinel, so
 * seek(0) lands on it and insertAt(0, x) puts x first. Seeking past the end leaves cursor null,
 * and a later insert then throws NullPointerException.
 */
public class ObjectList
{
	private ListNode head;

	private ListNode tail;

	private ListNode cursor;

	public ObjectList()
	{
		initSentinel();
	}

	private void initSentinel()
	{
		ListNode sentinel = new ListNode(null);
		this.head = sentinel;
		this.tail = sentinel;
		this.cursor = sentinel;
	}

	public void clear()
	{
		head.setNext(null);
		tail = cursor = head;
	}

	public ListNode getCursor()
	{
		return cursor;
	}

	public void insertAfterCursor(Object obj)
	{
		cursor.setNext(new ListNode(obj, cursor.getNext()));
		if (tail == cursor)
			tail = cursor.getNext();
	}

	public void insertAt(int pos, Object obj)
	{
		seek(pos);
		insertAfterCursor(obj);
	}

	public void add(Object obj)
	{
		tail.setNext(new ListNode(obj, null));
		tail = tail.getNext();
	}

	public void rewind()
	{
		cursor = head;
	}

	public void next()
	{
		if (cursor != null)
			cursor = cursor.getNext();
	}

	public void seek(int pos)
	{
		cursor = head;
		for (int i = 0; cursor != null && i < pos; i++)
			cursor = cursor.getNext();
	}

	public Object current()
	{
		if (cursor != null)
			return cursor.getValue();
		else
			return null;
	}

	public boolean isEmpty()
	{
		return head.getNext() == null;
	}
}
