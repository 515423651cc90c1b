/*
 * Keeps running speed and pulse statistics from samples fed in one at a time, and derives calorie,
 * fat-burning and oxygen figures from the speed. Each insert updates the current value, sum,
 * count, average, minimum and maximum for its quantity.
 */
package com.alvedor.roadrunner.util;

public class TrainingStatistics {

	public float speedCurrent;
	public float speedMin;
	public float speedMax;
	public float speedAverage;
	public float speedSum;
	public float speedCounter;

	public float pulseCurrent;
	public float pulseMin;
	public float pulseMax;
	public float pulseAverage;
	public float pulseSum;
	public float pulseCounter;

	public float calorieConsumption;
	public float fatburning;
	public float oxygen;
	
	public TrainingStatistics() {
		speedCurrent = 0;
		// Starting at +infinity lets the first sample become the minimum. A maximum starting at 0
		// is never lowered by negative samples.
		speedMin = Float.POSITIVE_INFINITY;
	    speedMax = 0;
	    speedAverage = 0;
	    speedSum = 0;
	    speedCounter = 0;

		pulseCurrent = 0;
	    pulseMin = Float.POSITIVE_INFINITY;
	    pulseMax = 0;
	    pulseAverage = 0;
	    pulseSum = 0;
	    pulseCounter = 0;

		calorieConsumption = 0;
	    fatburning = 0;
	    oxygen = 0;
	}
	
	public void insertNewSpeedValue(float newSpeedValue) {
		speedCurrent = newSpeedValue;
		speedSum += speedCurrent;
		speedCounter++;
		speedAverage = speedSum / speedCounter;
		if(speedMax < speedCurrent) {
			speedMax = speedCurrent;
		}
		if(speedMin > speedCurrent) {
			speedMin = speedCurrent;
		}
		
		// Calories grow by a tenth of each speed sample, while fatburning and oxygen depend only
		// on the latest sample. For the speeds 10 then 20: average 15, minimum 10, maximum 20,
		// calories 3, fatburning 5, oxygen 76.
		calorieConsumption += speedCurrent / 10;
		fatburning = speedCurrent / 4;
		oxygen = 80 - speedCurrent / 5;
	}

	public void insertNewPulseValue(float newPulseValue) {
		pulseCurrent = newPulseValue;
		pulseSum += pulseCurrent;
		pulseCounter++;
		pulseAverage = pulseSum / pulseCounter;
		if(pulseMax < pulseCurrent) {
			pulseMax = pulseCurrent;
		}
		if(pulseMin > pulseCurrent) {
			pulseMin = pulseCurrent;
		}
	}
}
