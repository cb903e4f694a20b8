package boltzmann;

//----------------------------------------------------------------------------//

class Prediction
{
	public double avg;
	public double wid;
	double[] points;

	/**
	 * Holds Predictor.PREC sample points of a predicted distribution, along with its average and
	 * width.
	 */
	Prediction() {points = new double[Predictor.PREC];}
}
