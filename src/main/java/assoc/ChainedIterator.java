package assoc;

import util.CloseableIterator;

public abstract class ChainedIterator implements CloseableIterator
{
	private CloseableIterator current = null;
	private Object nextValue = null;
	
	private String[] sources = null;
	/**
	 * The starting value marks "no source opened"; it is used only when sources is empty.
	 */
	private int sourceIndex = -Integer.MAX_VALUE;
	
	public ChainedIterator(String[] sources)
	{
		this.sources = (String[])sources.clone();
		
		if ( this.sources.length > 0 )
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
	 * Called while the constructor runs, so an implementation cannot rely on subclass fields being
	 * set yet.
	 */
	protected abstract CloseableIterator openSource(String source);

	@Override
	public boolean hasNext()
	{ return this.nextValue != null; }

	@Override
	public Object next()
	{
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
