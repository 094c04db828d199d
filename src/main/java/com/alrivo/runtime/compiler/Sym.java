/*
 * Assigns a fixed int code to each of 340 token kinds: end of input, an error marker, literal and
 * identifier kinds, punctuation and operator symbols, and a long run of keywords. The class has no
 * methods and no instance state; other code refers to these public static final fields by name and
 * compares them with a token's kind. The codes cover 0 to 339 with no gap and no repeat, so each
 * value identifies exactly one constant. Symbol codes stop at 42 and keyword codes start at 43.
 */
package com.alrivo.runtime.compiler;

/**
 * Each field is a compile-time constant, so javac copies its number into every class that names
 * it; changing a value here without recompiling those classes leaves them comparing against the
 * old number. The same property lets the fields serve as case labels in a switch on a token code.
 * Only the value counts, not the position in the class: $SQ_STRING_LITERAL is declared with 10
 * ahead of the constants holding 8 and 9.
 */
public class Sym  {
	// token types
	public static final int EOF                            =0;
	/** identifies that the token was erroneous */
	public static final int error                          =1;
	/** Double literal */
	public static final int $DOUBLE_LITERAL                 =2;
	/** Float Literal */
	public static final int $FLOAT_LITERAL                  =3;
	/** Integer Literal */
	public static final int $INTEGER_LITERAL                =4;
	/** Long Literal */
	public static final int $LONG_LITERAL                   =5;
	/** identifies this token as some free identifier */
	public static final int $IDENTIFIER                     =6;
	/** identifies this token as a unary character */
	public static final int $UNARY                          =7;
	/** String Literal surrounded by single quotes */
	public static final int $SQ_STRING_LITERAL              =10;
	
	/** String Literal surrounded by double quotes */
	public static final int $DQ_STRING_LITERAL              =8;

	
	
	/** String Literal holding a file name */
	public static final int $FILENAME_STRING_LITERAL              =9;

	/** the left curly brace '{'*/
	public static final int $LBRACE                         =11;
	/** the right curly brace '}'*/
	public static final int $RBRACE                         =12;
	/** the left bracket '['*/
	public static final int $LBRACK                         =13;
	/** the right bracket ']'*/
	public static final int $RBRACK                         =14;
	/** the left parenthesis '('*/
	public static final int $LPAREN                         =15;
	/** the right parenthesis ')'*/
	public static final int $RPAREN                         =16;
	/**
	 * $LSHIFT through $BITXOR take codes 17 to 22, filling the range between $RPAREN at 16 and
	 * $COLON at 23; unlike the symbols further down, no character sequence is written beside them,
	 * so their names are the only guide here.
	 */
	public static final int $LSHIFT                         =17;
	/**
	 * $RSHIFT (18) and $URSHIFT (19) are separate codes, so a comparison against one never matches
	 * a token of the other kind; code that wants to treat both shifts alike has to test for both
	 * values.
	 */
	public static final int $RSHIFT                         =18;
	public static final int $URSHIFT                        =19;
	/**
	 * $BITAND, $BITOR and $BITXOR (20 to 22) are separate from the keyword codes AND (50) and OR
	 * (202), so an equality test against one group never matches the other.
	 */
	public static final int $BITAND                         =20;
	public static final int $BITOR                          =21;
	public static final int $BITXOR                         =22;
	/**
	 * $COLON at 23 is followed by $COMMA at 24, so the symbol codes run without a gap from $LBRACE
	 * at 11 up to $TILDE at 42.
	 */
	public static final int $COLON                          =23;
	/** the sequence ","*/
	public static final int $COMMA                          =24;
	/** the sequence "/"*/
	public static final int $DIV                            =25;
	/** the character '.'*/
	public static final int $DOT                            =26;
	/** the equals sign '='*/
	public static final int $EQ                             =27;
	/** equality '=='*/
	public static final int $EQEQ                           =28;
	/** greater than sign '>'*/
	public static final int $GT                             =29;
	/** the sequence ">="*/
	public static final int $GTEQ                           =30;
	/** the sequence "<"*/
	public static final int $LT                             =31;
	/** the sequence "<="*/
	public static final int $LTEQ                           =32;
	/** the sequence "<>"*/
	public static final int $LTGT                           =33;
	/** the mathematical sign '-'*/
	public static final int $MINUS                          =34;
	/** the sequence "%"*/
	public static final int $MOD                            =35;
	/** the multiplication sign '*'*/
	public static final int $MULT                           =36;
	/** the sequence "!="*/
	public static final int $NOTEQ                          =37;
	/** the sequence '#'*/
	public static final int $NUMBER_SIGN                    =38;
	/** the addition sign '+'*/
	public static final int $PLUS                           =39;
	/** the question mark '?'*/
	public static final int $QUESTION                       =40;
	/** the sequence ';'*/
	public static final int $SEMICOLON                      =41;
	/** the sequence '~'*/
	public static final int $TILDE                          =42;
	/**
	 * ADD opens the keyword codes at 43, one past $TILDE. From here down, each constant is exactly
	 * one greater than the one declared before it, ending with POLICYCONFIG at 339. A keyword's
	 * position in this block, counted from zero, plus 43 gives its code: APPLICATION is at
	 * position 9, so its code is 52.
	 */
	public static final int ADD 							= 43;
	public static final int ADDONS     		    = 44;
	public static final int ADMIN_UI                    = 45;
	public static final int ALIAS                       = 46;
	public static final int ALL                         = 47;
	public static final int ALTER                       = 48;
	public static final int ANALYZE                     = 49;
	public static final int AND                         = 50;
	public static final int ANY                         = 51;
	/**
	 * Singular and plural words get their own codes, APPLICATION 52 and APPLICATIONS 53 here, like
	 * DAY and DAYS at 81 and 82; a check meant to accept either form must name both constants.
	 */
	public static final int APPLICATION                 = 52;
	public static final int APPLICATIONS                = 53;
	public static final int APPS_UI                     = 54;
	public static final int AS                          = 55;
	/**
	 * ASC (56) and DESC (89) are unrelated numbers rather than a pair with a fixed offset, so the
	 * code for one cannot be derived from the other by arithmetic.
	 */
	public static final int ASC                         = 56;
	public static final int AUTORESUME                  = 57;
	public static final int BETWEEN                     = 58;
	public static final int BY                          = 59;
	public static final int CACHE                       = 60;
	public static final int CACHES                      = 61;
	public static final int CASCADE                     = 62;
	public static final int CASE                        = 63;
	public static final int CAST                        = 64;
	public static final int CHECKPOINT                  = 65;
	public static final int CLASS                       = 66;
	public static final int CLEAN                       = 67;
	public static final int CLUSTER                     = 68;
	public static final int CONNECT                     = 69;
	public static final int CONTEXT                     = 70;
	public static final int CQ                          = 71;
	public static final int CQS                         = 72;
	public static final int CREATE                      = 73;
	public static final int CROSS                       = 74;
	public static final int DASHBOARD                   = 75;
	public static final int DASHBOARDS                  = 76;
	public static final int DASHBOARD_UI                = 77;
	public static final int DATA                        = 78;
	public static final int DATE                        = 79;
	public static final int DATETIME                    = 80;
	public static final int DAY                         = 81;
	public static final int DAYS                        = 82;
	public static final int DEFAULT                     = 83;
	public static final int DEFINE                      = 84;
	public static final int DELETE                      = 85;
	public static final int DEPLOY                      = 86;
	public static final int DEPLOYMENTGROUP             = 87;
	public static final int DEPLOYMENTGROUPS            = 88;
	public static final int DESC                        = 89;
	public static final int DESCRIBE                    = 90;
	public static final int DG                          = 91;
	public static final int DGS                         = 92;
	public static final int DISABLE                     = 93;
	public static final int DISCARD                     = 94;
	public static final int DISTINCT                    = 95;
	public static final int DROP                        = 96;
	public static final int DUMP                        = 97;
	public static final int ELSE                        = 98;
	public static final int ENABLE                      = 99;
	public static final int ENCRYPTION                  = 100;
	public static final int END                         = 101;
	public static final int ENRICH                      = 102;
	/**
	 * ERROR (103) differs from the lowercase error marker (1) in value as well as spelling, so a
	 * test against error never matches this keyword's code, and the reverse also holds.
	 */
	public static final int ERROR                       = 103;
	public static final int ERRORS                      = 104;
	public static final int EVENT                       = 105;
	public static final int EVENTTABLE                  = 106;
	public static final int EVENTTABLES                 = 107;
	public static final int EVERY                       = 108;
	public static final int EXCACHEBUFFERSIZE		 	= 109;
	public static final int EXCEPTIONHANDLER    		= 110;
	public static final int EXCEPTIONSTORE    			= 111;
	public static final int EXCEPTIONSTORES    			= 112;
	public static final int EXEC               			= 113;
	public static final int EXIT               			= 114;
	public static final int EXPORT             			= 115;
	public static final int EXTERNAL         	  		= 116;
	/**
	 * FALSE, like TRUE at 296 and NULL at 192, gets a code in the keyword range rather than beside
	 * the literal codes 2 to 5 and 8 to 10, so any check that picks out literal codes by those
	 * numbers will not include it.
	 */
	public static final int FALSE 			  	   		= 117;
	public static final int FLOW 			  	   		= 118;
	public static final int FLOWS 			  	   		= 119;
	public static final int FOR 			  	   		= 120;
	public static final int FORCE 			  	   		= 121;
	public static final int FORMAT 			  	   		= 122;
	public static final int FROM 			  	   		= 123;
	public static final int FULL 			  	   		= 124;
	public static final int GRACE 			  	   		= 125;
	public static final int GRANT 			  	   		= 126;
	public static final int GROUP 			  	   		= 127;
	public static final int GROUPS 			  	   		= 128;
	public static final int HAVING 			  	   		= 129;
	public static final int HISTORY 			  	 	= 130;
	/**
	 * HOUR and HOURS (131, 132), MINUTE and MINUTES (177, 178) and SECOND and SECONDS (260, 261)
	 * are each adjacent because each plural sorts right after its singular; the pairs themselves
	 * lie far apart, so no single range holds all the time-unit words.
	 */
	public static final int HOUR 			  	   		= 131;
	public static final int HOURS 			  	   		= 132;
	public static final int IDENTIFIED 		  	   	 	= 133;
	public static final int IDLE 			  	   		= 134;
	public static final int IMMEDIATE 			  	   	= 135;
	public static final int IMPORT 			  	   		= 136;
	public static final int IN 			  	   			= 137;
	public static final int INITIALIZER 			  	= 138;
	public static final int INNER 			  	   		= 139;	
	public static final int INPUT 			  	   		= 140;
	public static final int INPUTOUTPUT 			  	= 141;
	public static final int INSERT 			  	   		= 142;
	public static final int INSTANCEOF 			  	  	= 143;
	public static final int INTERVAL 			  	 	= 144;
	public static final int INTO 			  			= 145;
	public static final int IS 			  	   			= 146;
	public static final int ISTREAM 			  	   	= 147;
	public static final int ITERATOR 			  	   	= 148;
	public static final int JAR 			  	   		= 149;
	/**
	 * The words CROSS, INNER, LEFT, RIGHT, FULL, OUTER and JOIN take codes 74, 139, 158, 249, 124,
	 * 204 and 150. Alphabetical placement scatters them, so no single numeric range picks out such
	 * a group, and any set of them must name each constant.
	 */
	public static final int JOIN 			  	   		= 150;
	public static final int JUMPING 			  	   	= 151;
	public static final int KEEP 			  	   		= 152;
	public static final int KEY 			  	   		= 153;
	public static final int LAST 			  	   		= 154;
	public static final int LATENCY 			  	   	= 155;
	public static final int LDAP 			  	   		= 156;
	public static final int LEE  			  	   		= 157;
	public static final int LEFT 			  	   		= 158;
	public static final int LIBRARIES 			  	   	= 159;
	public static final int LICENSE 			  	   	= 160;
	public static final int LIKE 			  	   		= 161;
	public static final int LIMIT 			  		  	= 162;
	public static final int LINEAGE  			  	   	= 163;
	public static final int LINK 			  	   		= 164;
	public static final int LIST 			  	   		= 165;
	public static final int LOAD 			  	   		= 166;
	public static final int MAP 			  	   		= 167;
	public static final int MATCH_PATTERN 		  	 	= 168;
	public static final int MAXLIMIT 			  	  	= 169;
	public static final int MAXRETRIES 			  	 	= 170;                    
	public static final int MEMORY 			  	  		= 171;           
	public static final int MEMORYSIZE 			  	   	= 172; 
	public static final int MERGE 			 	  		= 173;    
	public static final int METER 			 	  		= 174; 
	/**
	 * MINIMUM and MAXIMUM (175, 176) sit after METER and before MINUTE, out of alphabetical order.
	 * Because other classes compare against the numbers, sorting these lines must not renumber
	 * them.
	 */
	public static final int MINIMUM 			 	 	= 175; 
	public static final int MAXIMUM 			 	  	= 176; 
	public static final int MINUTE 			 	  		= 177; 
	public static final int MINUTES 			 	 	= 178; 
	public static final int MODIFY 			 	  		= 179; 
	public static final int MON 			 	  		= 180; 
	public static final int MONITOR 			 	 	= 181; 
	public static final int MONITOR_UI              	= 182; 
	public static final int MONTH                   	= 183; 
	public static final int NAMEDQUERIES            	= 184; 
	public static final int NAMEDQUERY              	= 185; 
	public static final int NAMESPACE               	= 186; 
	public static final int NAMESPACES              	= 187; 
	public static final int NEW                     	= 188; 
	public static final int NODE                    	= 189; 
	public static final int NONE                    	= 190; 
	/**
	 * NOT (191) is a keyword code with no numeric link to $NOTEQ (37); the word and the
	 * two-character symbol are told apart only by these distinct values.
	 */
	public static final int NOT                     	= 191; 
	public static final int NULL                    	= 192; 
	public static final int OBJECTS                 	= 193; 
	public static final int OF                      	= 194; 
	public static final int OFF                     	= 195; 
	public static final int OFFSET                  	= 196; 
	public static final int ON                      	= 197; 
	public static final int ONE                     	= 198; 
	public static final int OPEN                    	= 199; 
	public static final int OPENPROCESSORS          	= 200; 
	public static final int OPENTRANSACTIONS        	= 201; 
	public static final int OR                      	= 202; 
	public static final int ORDER                   	= 203; 
	public static final int OUTER                   	= 204; 
	public static final int OUTPUT                  	= 205; 
	public static final int OVER                    	= 206; 
	public static final int PAGE                    	= 207; 
	public static final int PAGES                   	= 208; 
	public static final int PARALLELIZE             	= 209; 
	public static final int PARSE                   	= 210; 
	public static final int PARTITION               	= 211; 
	public static final int PASSPHRASE              	= 212; 
	public static final int PATHS                   	= 213; 
	public static final int PC                      	= 214; 
	public static final int PERIOD                  	= 215; 
	public static final int PERMISSION              	= 216; 
	public static final int PERSIST                 	= 217; 
	public static final int PLAN                    	= 218; 
	public static final int PREVIEW                 	= 219; 
	public static final int PROCESSOR               	= 220; 
	public static final int PROPERTIES              	= 221; 
	public static final int PROPERTYSET             	= 222; 
	public static final int PROPERTYSETS            	= 223; 
	public static final int PROPERTYTEMPLATE        	= 224; 
	public static final int PROPERTYTEMPLATES       	= 225; 
	public static final int PROPERTYVARIABLE        	= 226; 
	public static final int PROPERTYVARIABLES       	= 227; 
	public static final int PUSH                    	= 228; 
	public static final int QUERY                   	= 229; 
	public static final int QUERYVISUALIZATION      	= 230; 
	public static final int QUERYVISUALIZATIONS     	= 231; 
	public static final int QUIESCE                 	= 232; 
	public static final int QUIT                    	= 233; 
	/**
	 * DETAILS sits between QUIT and RANGE rather than with the D words, yet its value 234 still
	 * follows QUIT's 233 by one, so the run stays unbroken.
	 */
	public static final int DETAILS                 	= 234; 
	public static final int RANGE                   	= 235; 
	public static final int READ                    	= 236; 
	public static final int REALTIME                	= 237; 
	public static final int RECOMPILE               	= 238; 
	public static final int RECOVERY                	= 239; 
	public static final int REMOVE                  	= 240; 
	public static final int REPLACE                 	= 241; 
	public static final int REPORT                  	= 242; 
	public static final int RESET                   	= 243; 
	public static final int RESOURCE_LIMIT_POLICY   	= 244; 
	public static final int RESOURCE_LIMIT_POLICIES 	= 245; 
	public static final int RESUME                  	= 246; 
	public static final int RETRYINTERVAL           	= 247; 
	public static final int REVOKE                  	= 248; 
	public static final int RIGHT                   	= 249; 
	public static final int ROLE                    	= 250; 
	public static final int ROLES                   	= 251; 
	public static final int ROUTE                   	= 252; 
	public static final int ROUTER                  	= 253; 
	public static final int ROUTERS                 	= 254; 
	public static final int ROW                     	= 255; 
	/**
	 * ROWS is the first code above 255, so it no longer fits in an unsigned byte. Every code from
	 * GROUPS (128) upward also overflows a signed Java byte: casting ROWS to byte gives 0, the EOF
	 * code, and casting RSTREAM (257) gives 1, the error code. To keep the codes distinct, they
	 * need an int or a short.
	 */
	public static final int ROWS                    	= 256; 
	public static final int RSTREAM                 	= 257; 
	public static final int SAMPLE                  	= 258; 
	public static final int SCHEMA                  	= 259; 
	public static final int SECOND                  	= 260; 
	public static final int SECONDS                 	= 261; 
	/**
	 * The codes carry no precedence or grouping: SELECT at 262 is greater than FROM at 123, and
	 * WHERE at 323 lies above both. Comparing codes with less-than or greater-than therefore says
	 * nothing about how the words relate.
	 */
	public static final int SELECT                  	= 262; 
	public static final int SELECTIVITY             	= 263; 
	public static final int SERVER                  	= 264; 
	public static final int SERVERS                 	= 265; 
	public static final int SESSION                 	= 266; 
	public static final int SESSIONS                	= 267; 
	public static final int SET                     	= 268; 
	public static final int SHOW                    	= 269; 
	public static final int SLIDE                   	= 270; 
	public static final int SORTER                  	= 271; 
	public static final int SORTERS                 	= 272; 
	public static final int SOURCE                  	= 273; 
	public static final int SOURCEPREVIEW_UI        	= 274; 
	public static final int SOURCES                 	= 275; 
	public static final int START                   	= 276; 
	public static final int STATIC                  	= 277; 
	public static final int STATS                   	= 278; 
	public static final int STATUS                  	= 279; 
	public static final int STOP                    	= 280; 
	public static final int STREAM                  	= 281; 
	public static final int STREAM_GENERATOR        	= 282; 
	public static final int STREAMS                 	= 283; 
	public static final int SUBSCRIPTION            	= 284; 
	public static final int SUBSCRIPTIONS           	= 285; 
	/**
	 * SMARTALERT and SMARTALERTS (286, 287) follow SUBSCRIPTIONS instead of sitting among the S
	 * words before SOURCE, yet they keep the one-step numbering.
	 */
	public static final int SMARTALERT              	= 286; 
	public static final int SMARTALERTS            		= 287; 
	public static final int TARGET            			= 288; 
	public static final int TARGETS            			= 289; 
	public static final int THEN            			= 290; 
	public static final int TIMEOUT            			= 291; 
	public static final int TIMESTAMP            		= 292; 
	public static final int TO            				= 293; 
	public static final int TRANSACTION            		= 294; 
	public static final int TRANSACTIONID           	= 295; 
	public static final int TRUE            			= 296; 
	public static final int TTL           				= 297; 
	public static final int TYPE           				= 298; 
	public static final int TYPES           			= 299; 
	public static final int UNDEPLOY           			= 300; 
	/**
	 * UNKNOWN (301) is an ordinary keyword code, separate from both EOF (0) and the error marker
	 * (1).
	 */
	public static final int UNKNOWN           			= 301; 
	public static final int UNLOAD           			= 302; 
	public static final int UNSET 						= 303;
	public static final int UPDATE 						= 304;
	public static final int USE 						= 305;
	public static final int USER 						= 306;
	public static final int USERS 						= 307;
	public static final int USING 						= 308;
	public static final int VALIDATION 					= 309;
	public static final int VALUETYPE           		= 310; 
	public static final int VAULT           			= 311; 
	public static final int VAULTKEY           			= 312; 
	public static final int VAULTS           			= 313; 
	public static final int VAULTSPEC           		= 314;
	public static final int VAULTVALUE           		= 315; 
	public static final int VERSION           			= 316; 
	public static final int VISUALIZATION           	= 317; 
	public static final int WACACHES           			= 318; 
	public static final int WACTIONSTORE           		= 319; 
	public static final int WACTIONSTORES           	= 320; 
	public static final int WAIT           				= 321; 
	public static final int WHEN           				= 322; 
	public static final int WHERE           			= 323; 
	public static final int WI           				= 324; 
	public static final int WINDOW           			= 325; 
	public static final int WINDOWS           			= 326; 
	public static final int WITH           				= 327; 
	public static final int WITHIN           			= 328; 
	public static final int WRITE 						= 329;
	public static final int YEAR 						= 330;
	/**
	 * From REBALANCE onward, the names leave alphabetical order and continue the count after YEAR
	 * at 330, so words added here were appended rather than slotted in.
	 */
	public static final int REBALANCE 					= 331;
	public static final int POLICY 						= 332;
	public static final int CPUUSAGE 					= 333;
	public static final int APPLICATIONCOUNT 			= 334;
	public static final int SCHEDULE 					= 335;
	public static final int INCLUDE 					= 336;
	public static final int EXCLUDE 					= 337;
	public static final int CONFIG                      = 338; 
	/**
	 * POLICYCONFIG holds the highest code, 339. A new constant that takes 340 keeps every value
	 * unique and the range gap-free, while reusing an existing number would make two tokens
	 * indistinguishable by value.
	 */
	public static final int POLICYCONFIG                = 339;
	
}
