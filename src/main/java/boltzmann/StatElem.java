/*
 * Holds a value and its weight, both zero by default, with a tab-separated text form.
 */
package boltzmann;

class StatElem
   {

    public double val;
    public double weight;

    public StatElem()
       {
        weight = 0;
        val = 0;
       }

    public StatElem (double val, double weight)
       {
        this.val = val;
        this.weight = weight;
       }

    public String toString()
       {
        return "Value:" + this.val + "\tWeight:" + this.weight;
       }
   }
