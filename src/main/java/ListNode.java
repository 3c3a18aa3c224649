/**
 * A singly linked node whose value is fixed at construction; setNext returns the new link so that
 * calls can be chained.
 */
public class ListNode
{
	private Object value = null;
	private ListNode next = null;

	public ListNode(Object value, ListNode next)
	{
		this.value = value;
		this.next = next;
	}

	public ListNode(ListNode next)
	{
		this.next = next;
	}

	public ListNode getNext()
	{
		return next;
	}

	public ListNode setNext(ListNode next)
	{
		this.next = next;
		return next;
	}

	public Object getValue()
	{
		return value;
	}
}
