/*
 * A window that lets the user spread a fixed pool of positive points and a fixed pool of negative
 * points across a list of named entries, then hand the result to the chat object. Entries arrive
 * one at a time through addEntry, and only when the last expected one arrives does the window size
 * itself, appear and draw its first text. The increase and decrease buttons act on the entry
 * picked in the drop-down, moving one point between that entry and the matching pool, and every
 * change redraws the summary and both allocation lists.
 */
import strings.StringTable;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;

class AllocationDialog extends Frame implements ItemListener{
	private int entryCount;
	private int positiveTotal;
	private int negativeTotal;
	/**
	 * Per-entry limits: no single entry may go above positiveCap or below minus negativeCap.
	 */
	private int positiveCap;
	private int negativeCap;
	/**
	 * Points not yet handed out from each pool; both start at the full totals.
	 */
	private int positiveLeft;
	private int negativeLeft;
	private String title;
	private GroupChat chat;
	
	private ChatPanel detailBox;
	private ChatPanel positiveBox;
	private ChatPanel negativeBox;
	private ChatPanel summaryBox;
	
	private Choice entryChoice;
	private Button increaseButton;
	private Button decreaseButton;
	private Button okButton;
	
	/**
	 * Signed allocation per entry, all starting at zero: a positive value is drawn from the
	 * positive pool and a negative one from the negative pool.
	 */
	private int[] values;
	private String[] entryNames;
	private String[] entryDescriptions;
	
	/**
	 * Counts addEntry calls; the window stays hidden until this reaches entryCount.
	 */
	private int entriesAdded;

	public AllocationDialog(int entryCount, int positiveTotal, int negativeTotal, int positiveMax, int negativeMax, String title, GroupChat chat){
		super(chat.getLabel(53)+title);
		this.entryCount=entryCount;
		this.positiveTotal=positiveTotal;
		this.negativeTotal=negativeTotal;
		this.positiveCap=positiveMax;
		this.negativeCap=negativeMax;
		this.title=title;
		this.chat=chat;
		setBackground(Color.white);
		setResizable(false);
		move(30,20);
		setLayout(new BorderLayout());
		Container main=new Panel(new GridLayout(2,2,4,4));
		add(StringTable.get(24),main);
		entriesAdded=0;
		negativeLeft=negativeTotal;
		positiveLeft=positiveTotal;
		// Arrays are sized once here, so addEntry ignores any entry past entryCount.
		values=new int[this.entryCount];
		entryNames=new String[this.entryCount];
		entryDescriptions=new String[this.entryCount];
		summaryBox=new ChatPanel(chat,30,300,true,true,false);
		detailBox=new ChatPanel(chat,30,300,true,true,false);
		positiveBox=new ChatPanel(chat,positiveTotal+5, positiveTotal*10+15,true,true,false);
		negativeBox=new ChatPanel(chat,negativeTotal+5, negativeTotal*10+15,true,true,false);
		positiveBox.setPreferredDimensions(225,175);
		Font f=ChatPanel.getFontCached(Font.PLAIN,0,16);
		entryChoice=new Choice();
		entryChoice.setFont(f);
		entryChoice.addItemListener(this);
		// This first item is a placeholder with no entry behind it, so drop-down index k always
		// maps to entry k-1.
		entryChoice.add(chat.getLabel(54));
		Container instructions=new Panel(new BorderLayout());
		Container middle=new Panel(new BorderLayout());
		Panel buttonPanel=new Panel(new BorderLayout());
		LabelButton label=new LabelButton(chat.getLabel(55));
		label.setFont(ChatPanel.getFontCached(Font.PLAIN,0,20));
		label.setBackground(Color.lightGray);
		label.setForeground(Color.blue);
		instructions.add(StringTable.get(24),label);
		instructions.add(StringTable.get(50),middle);
		middle.add(StringTable.get(24),buttonPanel);
		
		f=ChatPanel.getFontCached(Font.PLAIN,0,18);
		increaseButton=new Button(StringTable.get(4061));
		decreaseButton=new Button(StringTable.get(154));
		increaseButton.setForeground(Color.green);
		decreaseButton.setForeground(Color.red);
		increaseButton.setFont(f);
		decreaseButton.setFont(f);
		buttonPanel.add(StringTable.get(41),decreaseButton);
		buttonPanel.add(StringTable.get(36),increaseButton);
		buttonPanel.add(StringTable.get(50),entryChoice);
		buttonPanel.setBackground(Color.lightGray);
		middle.add(StringTable.get(50),summaryBox);
		
		okButton=new Button(chat.getLabel(56));
		okButton.setFont(f);
		instructions.add(StringTable.get(30),okButton);
		
		main.add(instructions);
		main.add(detailBox);
		main.add(negativeBox);
		main.add(positiveBox);
		}
	
	public final void itemStateChanged(ItemEvent e) {
		int i=entryChoice.getSelectedIndex();
		// Removes the placeholder offset; for example, picking item 2 shows entryDescriptions[1],
		// and the placeholder gives -1 and the general text.
		i--;
		if (i>=0) {
			detailBox.view.reset();
			// The event argument is never read, which lets addEntry call this with null.
			detailBox.appendFormatted(StringTable.get(4065)+entryDescriptions[i],true,false);
			}
		else {
			detailBox.view.reset();
			detailBox.appendFormatted(StringTable.get(4080),true,false);
			}
		}
	
	public final void updateTotals(){
		// Both lists are rebuilt from scratch on every call, and entries at zero appear in
		// neither.
		String positiveTotalString=StringTable.get(4040)+chat.getLabel(57)+StringTable.get(4046);
		String negativeTotalString=StringTable.get(4040)+chat.getLabel(58)+StringTable.get(4046);
		for (int i=0;i<entryCount;i++){
			if (values[i]>0)
				positiveTotalString+=GroupChat.formatTag(entryNames[i],false,StringTable.get(873),StringTable.get(222))+StringTable.get(4053)+values[i]+StringTable.get(4057);
			if (values[i]<0)
				negativeTotalString+=GroupChat.formatTag(entryNames[i],false,StringTable.get(873),StringTable.get(222))+StringTable.get(4053)+values[i]+StringTable.get(4057);
		}
		summaryBox.view.reset();
		summaryBox.appendFormatted(chat.getLabel(59)+negativeLeft+chat.getLabel(60)+positiveLeft+chat.getLabel(61),true,false);
		positiveBox.view.reset();
		positiveBox.appendFormatted(positiveTotalString,true,false);
		negativeBox.view.reset();
		negativeBox.appendFormatted(negativeTotalString,true,false);
		}
	
	public final void addEntry(String name, String description){
		if (entriesAdded<entryCount){
			entryChoice.add(name);
			entryNames[entriesAdded]=name;
			entryDescriptions[entriesAdded]=description;
			values[entriesAdded]=0;
			entriesAdded++;
			if (entriesAdded==entryCount){
				pack();
				show();
				// Fills the detail box and the summary once, before any selection or button press.
				itemStateChanged(null);
				updateTotals();
				}
			}
		}
	
	public final boolean action(Event e, Object arg) {
		if (e.target==okButton){
			chat.sendNames(title,entryNames,values);
			dispose();
			return true;
		}
		if (e.target==increaseButton || e.target==decreaseButton){
			// Same placeholder offset as in itemStateChanged; with the placeholder selected the
			// buttons do nothing.
			int i=entryChoice.getSelectedIndex();
			i--;
			if (i>=0){
				if (e.target==increaseButton ) //User wants to increase an allocation
					if (values[i]>=0)  //Already had a positive allocation
						if (positiveLeft>0 && values[i]<positiveCap){  //He has some left and can support another
							values[i]=values[i]+1;  //so increase the allocation and 
							positiveLeft--; //decrement what he has left.
							}
						else{}
					else{  //This one was negative, so cancel out a little of it
						// Stepping a negative entry back toward zero returns that point to the
						// negative pool and has no effect on the positive pool.
						values[i]=values[i]+1;
						negativeLeft++;
						}
				else        //User wants to decrease an allocation
					if (values[i]<=0)  //Already had a negative allocation
						if (negativeLeft>0 && -values[i]<negativeCap){  //He has some left and can support another
							values[i]=values[i]-1;  //so increase the allocation and 
							negativeLeft--; //decrement what he has left.
							}
						else{}
					else{  //This one was positive, so cancel out a little of it
						values[i]=values[i]-1;
						positiveLeft++;
						}
				updateTotals();
				}
			}
		// Every other event target, and button presses after they are handled, still reach the
		// Frame's own action handling.
		return super.action(e,arg);
		}
			
	public final void processEvent(AWTEvent e) {
		// Turns a window-closing event into an old-style Event so handleEvent performs the close.
		if (e.getSource()==this && e instanceof WindowEvent && e.getID()==WindowEvent.WINDOW_CLOSING) handleEvent(new Event(null,WindowEvent.WINDOW_CLOSING,null));
		else super.processEvent(e);
		}
	
	public final boolean handleEvent(Event e) {
		if (e.id==WindowEvent.WINDOW_CLOSING) dispose();
		return super.handleEvent(e);
		}
	
	public final void dispose() {
		// Both the OK button and closing the window end here: the window leaves GroupChat's handlers
		// and is released.
		chat.removeHandler(this);
		super.dispose();
		}
	}
