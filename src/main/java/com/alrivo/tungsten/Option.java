/*
 * Pairs an option name with a state value of any type, and both can be read and replaced.
 */
package com.alrivo.tungsten;

public class Option {
	String option;
	Object state;
	
	public Option(String optionIn,Object stateIn){
		option = optionIn;
		state = stateIn;
	}
	
	public String getOption() {
		return option;
	}
	public void setOption(String option) {
		this.option = option;
	}
	public Object getState() {
		return state;
	}
	public void setState(Object state) {
		this.state = state;
	}	
}
