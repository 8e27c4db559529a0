package assoc;

import util.CloseableIterator;

public abstract class ChainedIterator implements CloseableIterator
{
	private CloseableIterator current = null;
	private Object nextValue = null;
	
	private String[] sources = null;
	/**
	 * The starting value marks "no source opened" until the first hasNext or next.
	 */
	private int sourceIndex = -Integer.MAX_VALUE;
	
	public ChainedIterator(String[] sources)
	{
		this.sources = sources.clone();
	}

	/**
	 * Opens the first source on first use, once the subclass constructor has stored its fields.
	 */
	private void open()
	{
		if ( this.sourceIndex == -Integer.MAX_VALUE && this.sources.length > 0 )
		{
			this.current = this.openSource(this.sources[0]);
			this.sourceIndex = 0;
			
			while ( this.current.hasNext() == false && ++this.sourceIndex < this.sources.length )
			{
				this.current.close();
				this.current = this.openSource(this.sources[this.sourceIndex]);
			}
			
			if ( this.current.hasNext() ) this.nextValue = this.current.next();
		}
	}
	
	/**
	 * Called on first use, after construction, so an implementation may rely on its own fields.
	 */
	protected abstract CloseableIterator openSource(String source);

	@Override
	public boolean hasNext()
	{ this.open(); return this.nextValue != null; }

	@Override
	public Object next()
	{
		this.open();
		Object rv = this.nextValue;
		this.nextValue = null;
		
		// With no sources, current is null and this loop dereferences it.
		while ( this.current.hasNext() == false && ++this.sourceIndex < this.sources.length )
		{
			this.current.close();
			this.current = this.openSource(this.sources[this.sourceIndex]);
		}
		
		if ( this.current.hasNext() ) this.nextValue = this.current.next();
		
		return rv;
	}

	@Override
	public void remove()
	{ throw new UnsupportedOperationException(); }

	@Override
	public final void close()
	{
		if ( this.current != null ) this.current.close();
		this.nextValue = null;
	}
} // Class ChainedIterator
