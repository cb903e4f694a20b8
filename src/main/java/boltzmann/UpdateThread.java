/*
 * Runs as a background loop that takes the newest queued simulation snapshot from GUIGlobal and
 * writes derived numbers into shared GUI fields. These include blue population averages, measured
 * versus predicted statistics and pressures, side counts, frame rate, temperature and elapsed
 * time. Each pass reads one QElement and does nothing when none is available or GUIGlobal.changing
 * is set. Between groups of updates it sleeps pauseTime milliseconds. Other code adds to
 * frameCount through incrementFrameCount, and run zeroes it together with lastTime at the end of
 * each full pass. Kill clears running and interrupts the thread, ending the loop at its next check
 * or at any sleep.
 */
package boltzmann;

//-- Variables ---------------------------------------------------------------------------------------------------------

class UpdateThread extends Thread
{
    /**
     * Wall-clock millisecond timestamp of the last completed pass, and the start of the interval
     * that frame rates are measured over.
     */
    long lastTime;
    /**
     * Frames counted since lastTime; incrementFrameCount raises it and run zeroes it at the end of
     * each full pass.
     */
    public int frameCount;
    /**
     * A full pass sleeps three times when showAllPressures is set and four times otherwise, so it
     * spends about 270 or 360 ms paused.
     */
    private static final int pauseTime = 90; //how long the thread yields control of the processor in milliseconds.
    /**
     * Volatile so that the write made by Kill on another thread is seen by the loop condition in
     * run.
     */
    volatile boolean running = true;

    /**
     * Starts the first frame-rate interval at construction, so a rate computed before any pass
     * covers the time since the thread object was created.
     */
    public UpdateThread()
    {
        lastTime = System.currentTimeMillis();
        frameCount = 0;

        setPriority(Thread.NORM_PRIORITY);
    }



    /**
     * Clearing running stops the loop at its next check, and interrupting wakes any of the sleeps
     * in run, whose catch blocks return at once.
     */
    public void Kill()
    {
        try
        {
            running = false;
            this.interrupt();
        }
        catch (Exception e)
        {
            Main.reportError(null, e);
        }
    }

    /**
     * Counts one frame toward the rate computed in run and in updateFrameRate.
     */
    public void incrementFrameCount()
    {
        frameCount ++;
    }



    public void run()
    {
        try
        {
            // When there is no snapshot or a change is in progress, the body does nothing and the
            // condition is checked again with no pause.
            while(running)
            {
                if(GUIGlobal.debugThreads) System.out.println("UpdateThreadLoop "+Thread.currentThread().getPriority()+"************");
                long dTime = System.currentTimeMillis() - lastTime;

                // Every display updated in this pass comes from this single snapshot.
                QElement qElement = GUIGlobal.getQElement();

                try
                {
                    if(null != qElement && !GUIGlobal.changing)
                    {
                        // Weight for the time-weighted blue sums below. Example: 40 blue particles
                        // held over a delta of 0.5 add 20 to ttwBlueNum and 800 to ttwBlueNumSq,
                        // and add 0.5 to totalBlueCounterTime.
                        double deltaSimTime = qElement.simTime - GUIGlobal.lastSimTime;
                        //Update internal calculations for red-blue populations
                        GUIGlobal.countParticles();

                        GUIGlobal.ttwBlueNum += (GUIGlobal.lBlueNum+GUIGlobal.rBlueNum)*(deltaSimTime);
                        GUIGlobal.ttwBlueNumSq += Math.pow((GUIGlobal.lBlueNum+GUIGlobal.rBlueNum),2)*(deltaSimTime);
                        GUIGlobal.totalBlueCounterTime += deltaSimTime;
                        // Read after the sums are updated, so the shown average and width already
                        // include this snapshot.
                        double avgBlueNum = Main.getAvgBlueNumber();
                        double blueNumWid = Main.getAvgBlueNumberWidth();
                        // Turns the predicted blue fractions into counts. Example: a fraction of
                        // 0.25 with 200 particles in total is shown as 50.
                        int totalNum = GUIGlobal.lRedNum + GUIGlobal.rRedNum + GUIGlobal.lBlueNum + GUIGlobal.rBlueNum;

                        //Update text displaying internal calculations for red-blue populations
                        GUIGlobal.blueWidField.setText(GUIGlobal.format(blueNumWid,5));
                        GUIGlobal.blueWidPredField.setText(GUIGlobal.format(Predictor.blueFractionWidth*totalNum,5));
                        GUIGlobal.blueAvgField.setText(GUIGlobal.format(avgBlueNum,5));
                        GUIGlobal.bluePredField.setText(GUIGlobal.format(Predictor.blueFraction*totalNum,5));

                        // Set only after the sums, so the next pass measures its delta from this
                        // snapshot.
                        GUIGlobal.lastSimTime = qElement.simTime;
                        refreshPistonPanel(qElement);
                        // An interrupt here, as sent by Kill, ends run instead of continuing the
                        // pass.
                        try{Thread.sleep(pauseTime);}catch(InterruptedException e){return;}
                        if(GUIGlobal.reactionMode)
                        {
                            // Counts again after the pause rather than reusing the counts taken at
                            // the start of the pass.
                            GUIGlobal.countParticles();
                            GUIGlobal.redNumField.setText("" + (GUIGlobal.lRedNum + GUIGlobal.rRedNum));
                            GUIGlobal.blueNumField.setText("" + (GUIGlobal.lBlueNum + GUIGlobal.rBlueNum));
                        }
                        // statMode LEFT or RIGHT shows that side's pressure. Otherwise the width
                        // checkbox chooses between the statistic's width and its average.
                        if(GUIGlobal.statMode==GUIGlobal.LEFT)    //Left Pressure
                        {
                            GUIGlobal.predictedField.setText(GUIGlobal.format(Predictor.lPress, 5));
                            double pressure=qElement.lPress;
                            // With periodic walls, the pressure for one colour is the total scaled
                            // by that colour's share. Example: 30 red of 100 gives 0.3 of it.
                            // Colour BOTH means both colours and stays unscaled.
                            if(GUIGlobal.periodic && GUIGlobal.statColor != Const.BOTH)
                            {
                                if(GUIGlobal.statColor == Const.RED)
                                    pressure *= ((double)GUIGlobal.redNum)/((GUIGlobal.redNum+GUIGlobal.blueNum));
                                else
                                    pressure *= ((double)GUIGlobal.blueNum)/((GUIGlobal.redNum+GUIGlobal.blueNum));
                            }
                            GUIGlobal.averageField.setText(GUIGlobal.format(Units.toDisp(GUIGlobal.statUnit, pressure), 5));
                        }
                        else if(GUIGlobal.statMode==GUIGlobal.RIGHT)
                        {
                            GUIGlobal.predictedField.setText(GUIGlobal.format(Predictor.rPress, 5));
                            // The right-side pressure is shown as measured, without the
                            // colour-share scaling used for the left side.
                            GUIGlobal.averageField.setText(GUIGlobal.format(Units.toDisp(GUIGlobal.statUnit,qElement.rPress), 5));
                        }
                        else if(GUIGlobal.widBox.isSelected())
                        {
                            GUIGlobal.predictedField.setText(GUIGlobal.format(Predictor.wid, 5));
                            GUIGlobal.averageField.setText(GUIGlobal.format(Units.toDisp(GUIGlobal.statUnit,qElement.stat.wid), 5));
                        }
                        else
                        {
                            GUIGlobal.predictedField.setText(GUIGlobal.format(Predictor.avg, 5));
                            GUIGlobal.averageField.setText(GUIGlobal.format(Units.toDisp(GUIGlobal.statUnit,qElement.stat.avg), 5));
                            // avgByColor and the predictions are indexed by Const.RED and
                            // Const.BLUE to fill the separate red and blue fields.
                            if (GUIGlobal.showBothStats)
                            {
                                GUIGlobal.txtFldRedPredictedStatistic.setText(GUIGlobal.format(
                                        Predictor.getPrediction(GUIGlobal.statName,Const.RED,false).avg,5));
                                GUIGlobal.txtFldRedAverageStatistic.setText(GUIGlobal.format(
                                        Units.toDisp(GUIGlobal.statUnit,qElement.stat.avgByColor[Const.RED]),5));
                                GUIGlobal.txtFldBluePredictedStatistic.setText(GUIGlobal.format(
                                        Predictor.getPrediction(GUIGlobal.statName,Const.BLUE,false).avg,5));
                                GUIGlobal.txtFldBlueAverageStatistic.setText(GUIGlobal.format(
                                        Units.toDisp(GUIGlobal.statUnit,qElement.stat.avgByColor[Const.BLUE]),5));
                            }
                        }

                        //Can't predict particle history, so show blanks instead
                        if(GUIGlobal.plottingParticleHistory)
                        {
                            // These blanks override whatever the branches above wrote in the same
                            // pass.
                            GUIGlobal.predictedField.setText("");
                            GUIGlobal.averageField.setText("");
                            GUIGlobal.predUnitLabel.setText("");
                            GUIGlobal.avgUnitLabel.setText("");
                        }
                        try{Thread.sleep(pauseTime);}catch(InterruptedException e){return;}
                        double pressure;
                        // Averages the left and right pressures only when the walls are not
                        // periodic and no divider value HOLE or FULL is set. Value PISTON blocks
                        // the average only in one dimension.
                        if (!GUIGlobal.periodic && GUIGlobal.divider != Const.FULL && GUIGlobal.divider != Const.HOLE && (GUIGlobal.divider != Const.PISTON || GUIGlobal.dimension != 1))
                            pressure = (qElement.lPress + qElement.rPress)*(0.5);
                        else
                            pressure = qElement.lPress;

                        // In one mode the single pressure is shown with colour scaling. In the
                        // other mode it is split into red and blue parts by particle share.
                        if(!GUIGlobal.showAllPressures)
                        {
                            if(GUIGlobal.periodic && GUIGlobal.statColor != Const.BOTH)
                            {
                                if(GUIGlobal.statColor == Const.RED)
                                    pressure *= ((double)GUIGlobal.redNum)/((GUIGlobal.redNum+GUIGlobal.blueNum));
                                else
                                    pressure *= ((double)GUIGlobal.blueNum)/((GUIGlobal.redNum+GUIGlobal.blueNum));
                            }
                            // Every pressure display here is in Units.PRESSURE.
                            GUIGlobal.lAvgPressField.setText(GUIGlobal.format(Units.toDisp(Units.PRESSURE,pressure),5));
                            GUIGlobal.rAvgPressField.setText(GUIGlobal.format(Units.toDisp(Units.PRESSURE,qElement.rPress),5));
                        }
                        else
                        {
                            GUIGlobal.lAvgPressField.setText(GUIGlobal.format(Units.toDisp(Units.PRESSURE,pressure),5));
                            // Example: a pressure of 2.0 with 30 red and 70 blue gives 0.6 for red
                            // here and 1.4 for blue below.
                            double n = pressure * (GUIGlobal.redNum / ((double) (GUIGlobal.redNum + GUIGlobal.blueNum)));
                            GUIGlobal.txtFldRedAvgPressure.setText(GUIGlobal.format(Units.toDisp(Units.PRESSURE, n), 5));
                            n = pressure * (GUIGlobal.blueNum / ((double) (GUIGlobal.redNum + GUIGlobal.blueNum)));
                            GUIGlobal.txtFldBlueAvgPressure.setText(GUIGlobal.format(Units.toDisp(Units.PRESSURE, n), 5));
                        }

                        //Update Predicted Pressures
                        //We only update if necessary to avoid redundant calculations.
                        if(!GUIGlobal.showAllPressures)
                        {
                            // A new calculation is made only for divider values FULL, HOLE or
                            // PISTON. For other dividers the fields show Predictor.lPress and
                            // rPress as they already stand.
                            if(GUIGlobal.divider == Const.FULL || GUIGlobal.divider == Const.HOLE || GUIGlobal.divider == Const.PISTON)
                                Predictor.calculatePressure(GUIGlobal.statColor);
                            try{Thread.sleep(pauseTime);}catch(InterruptedException e){return;}
                            GUIGlobal.lPressField.setText(GUIGlobal.format(Predictor.lPress, 5));
                            GUIGlobal.rPressField.setText(GUIGlobal.format(Predictor.rPress, 5));
                        }
                        else
                        {
                            // Predictor.lPress is read straight after each call, so each field
                            // gets the value from its own colour's call. Reordering the calls and
                            // reads would put one colour's value in another's field.
                            Predictor.calculatePressure(Const.BOTH);
                            GUIGlobal.lPressField.setText(GUIGlobal.format(Predictor.lPress, 5));
                            Predictor.calculatePressure(Const.RED);
                            GUIGlobal.txtFldRedPredPressure.setText(GUIGlobal.format(Predictor.lPress, 5));
                            Predictor.calculatePressure(Const.BLUE);
                            GUIGlobal.txtFldBluePredPressure.setText(GUIGlobal.format(Predictor.lPress, 5));
                        }

                        try{Thread.sleep(pauseTime);}catch(InterruptedException e){return;}
                        // Side counts are shown only for divider values HOLE and FULL. Otherwise
                        // the fields are cleared.
                        if(GUIGlobal.divider == Const.FULL || GUIGlobal.divider == Const.HOLE)
                        {
                            if(GUIGlobal.statColor==Const.BOTH)
                            {
                                GUIGlobal.leftNumField.setText(""+(GUIGlobal.lRedNum+GUIGlobal.lBlueNum));
                                GUIGlobal.rightNumField.setText(""+(GUIGlobal.rRedNum+GUIGlobal.rBlueNum));
                            }
                            else if(GUIGlobal.statColor==Const.RED)
                            {
                                GUIGlobal.leftNumField.setText(""+GUIGlobal.lRedNum);
                                GUIGlobal.rightNumField.setText(""+GUIGlobal.rRedNum);
                            }
                            else
                            {
                                GUIGlobal.leftNumField.setText(""+GUIGlobal.lBlueNum);
                                GUIGlobal.rightNumField.setText(""+GUIGlobal.rBlueNum);
                            }
                        }
                        else
                        {
                            GUIGlobal.leftNumField.setText("");
                            GUIGlobal.rightNumField.setText("");
                        }
                        // The interval spans the whole pass, sleeps included. Example: 9 frames
                        // counted over 300 ms gives 30 frames per second.
                        dTime = System.currentTimeMillis() - lastTime;
                        double frameRate = frameCount/(dTime/1000.0);
                        GUIGlobal.advancedPanel.setFps(frameRate);
                        //Convert the simulation time into display units.
                        GUIGlobal.simTime = Units.toDisp(Units.TIME,qElement.simTime);

                        //If the 'forget time' has passed, zero out all the calculations
                        //for all of the historical data.
                        if(GUIGlobal.simTime > Predictor.forgetTime && !GUIGlobal.changing)
                        {
                            // Pushing forgetTime to the maximum makes this reset happen once,
                            // until some other code sets a new forget time.
                            Predictor.forgetTime = Double.MAX_VALUE;
                            // The physics statistics and the blue accumulators are cleared
                            // together, so later averages all restart from the same moment.
                            GUIGlobal.physics.ResetStats();
                            GUIGlobal.totalBlueCounterTime = 0;
                            GUIGlobal.ttwBlueNumSq = 0;
                            GUIGlobal.ttwBlueNum = 0;

                            // A write that was waiting for the reset is made once, right after it,
                            // and the flag is cleared so the write does not repeat.
                            if(GUIGlobal.waitingToAverage)
                            {
                                GUIGlobal.waitingToAverage = false;
                                GUIGlobal.ofDialog.writeNow();
                            }
                        }
                        //Refresh the prediction once the next update time has been reached.
                        if(Predictor.timeUpdate && GUIGlobal.simTime >= Predictor.nextTime && GUIGlobal.statName >=0)
                        {
                            // The statName check above keeps a negative value from being used as
                            // an index into minStat and maxStat.
                            Predictor.setActiveStat(GUIGlobal.statName,
                                    GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName],
                                    GUIGlobal.maxStat[GUIGlobal.statColor][GUIGlobal.statName]);
                        }
                        GUIGlobal.timeField.setText(Units.timeString(GUIGlobal.simTime, 4));

                        // Zeroed together with lastTime, so the next rate counts only frames after
                        // this pass.
                        frameCount = 0;
                        lastTime = System.currentTimeMillis();
                        if(GUIGlobal.debugThreads) System.out.println("~UpdateThreadLoop*********");
                    }
                }
                catch(NullPointerException e)
                {
                    // A NullPointerException ends the thread quietly. Any other exception reaches
                    // the outer catch and is passed to Main.reportError, which also ends run.
                    return;
                }

            }
        }//end try
        catch (Exception e)
        {
            Main.reportError(null, e);
        }
    }  //End of run() method.


    /**
     * Uses the same formula as run but resets nothing, so the rate covers frames since the last
     * full pass. Example: 12 frames over 400 ms gives 30 frames per second.
     */
    public void updateFrameRate()
    {
        if (frameCount == 0)
            return;  // avoids division by zero
        long dTime = System.currentTimeMillis() - lastTime;
        double frameRate = frameCount/(dTime/1000.0); //Convert dTime milliseconds to frames/second.
        GUIGlobal.advancedPanel.setFpsInternal(frameRate);
    }

    private void refreshPistonPanel(QElement qElement) throws Exception
    {
        // An enabled thermostat is switched off once the piston has stopped and the thermostat is
        // no longer active.
        if (GUIGlobal.physics.getThermostat().isEnabled() &&
                !GUIGlobal.physics.getPiston().isMoving(qElement.simTime) &&
                !GUIGlobal.physics.getThermostat().isActive())
                GUIGlobal.physics.getThermostat().setEnabled(false);

        // While the piston moves or the thermostat acts, the panel is frozen so that the delay and
        // velocity cannot change mid-motion. The speed spinner stays editable only while the
        // piston is still.
        if(GUIGlobal.physics.getPiston().isMoving(qElement.simTime) ||
                GUIGlobal.physics.getThermostat().isActive())
        {
            //If any of these conditions are true, we need to avoid changing the delay/
            //velocity of the piston.
            GUIGlobal.freezePistonPanel(true);

            //Enable editing of the piston speed if the piston isn't moving
            GUIGlobal.speedSpinner.setEnabled(!GUIGlobal.physics.getPiston().isMoving(qElement.simTime));

            //Show the thermostat status label while the thermostat is active.
            GUIGlobal.thermostatStatusLabel.setVisible(GUIGlobal.physics.getThermostat().isActive());
        }
        else
        {
            //If the piston and thermostat are not currently acting, then we
            //permit the user to change the thermostat/container parameters.
            GUIGlobal.thermostatStatusLabel.setVisible(false);
            // The panel is unfrozen only when neither the piston nor the thermostat is acting.
            GUIGlobal.freezePistonPanel(false);
        }

        //The temperature of the system must constantly be updated in order to visualize the
        //constant changes in kinetic energy that take place throughout the simulation
        GUIGlobal.temperatureField.setText(GUIGlobal.format(GUIGlobal.totalKEToTemp(
                Units.toDisp(Units.ENERGY, GUIGlobal.physics.GetTotalKE()),
                GUIGlobal.physics.GetNumParticles()),4));

        //Show or hide the piston panel according to the piston button.
        GUIGlobal.showPistonPanel(GUIGlobal.pistonButton.isSelected());
    }

}
