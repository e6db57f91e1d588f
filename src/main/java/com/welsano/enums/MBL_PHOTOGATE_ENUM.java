/*
 * Groups integer codes for photogate handling: four control modes numbered 0 to 3, four
 * time-measurement selectors and three velocity selectors.
 */
package com.welsano.enums;

public class MBL_PHOTOGATE_ENUM {
	    public final static int PHOTOGATE_CONTROL_ANALOG	   = 0;
		public final static int PHOTOGATE_CONTROL_TIME             = 1;
		public final static int PHOTOGATE_CONTROL_DROPCOUNT        = 2;
		public final static int PHOTOGATE_CONTROL_VELOCITY     	   = 3;
		
		/**
		 * Selectors are written as position minus one, so the first of each group is 0; T1 is 0
		 * and FENCE is 3.
		 */
		public final static int PHOTOGATE_TIME_T1                  = 1-1;
		public final static int PHOTOGATE_TIME_T2                  = 2-1;
		public final static int PHOTOGATE_TIME_T3                  = 3-1;
		public final static int PHOTOGATE_TIME_FENCE               = 4-1;
		
		
		public final static int PHOTOGATE_VELOCITY_USER            = 1-1;
		public final static int PHOTOGATE_VELOCITY_PULLEY          = 2-1;
		public final static int PHOTOGATE_VELOCITY_LENGTH          = 3-1;
		
		
		
	
}
