package phaser;

import assoc.Statistics;
import util.FileWriters;
import java.io.PrintWriter;

/**
 * The program's start: reads key=value arguments and runs the jobs they ask for.
 */
public final class PhaseMain
{
	private PhaseMain() {}

	public static void main(String[] args)
	{
		try
		{ run(args); }
		catch (IllegalArgumentException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			System.exit(1);
		}
	}

	public static void run(String[] args)
	{
		Options options = new Options(args);
		PrintWriter log = FileWriters.open(options.outputPrefix() + ".log");
		log.println("arguments: " + String.join(" ", args));
		try
		{
			if ( options.trait() != null )
			{
				Statistics statistics = new Statistics(options.dataFile(), options.modelFile(),
					options.minCount(), options.smallCount());
				statistics.runTest(options.trait(), options.outputPrefix(), log,
					options.permutations(), options.seed(), options.diplotypes(), options.tests());
			}
		}
		finally
		{ log.close(); }
	}

	/**
	 * The prefix of an output file for an input file of that name: the name alone when prefix is
	 * empty.
	 */
	public static String filePrefix(String prefix, String name)
	{ return prefix.length() == 0 ? name : prefix + "." + name; }
}
