/*
 * Command-line entry point that uses Apache Commons CLI to parse arguments into the shared static
 * cmdOptions, then runs one of three modes. It can print the header of an existing secure binary,
 * print a random 32-hex-digit UUID, or convert an ELF file into a trustlet or driver binary.
 * Creation mode parses twice: a first pass over every option picks the mode through a required
 * option group, and a second pass over a service-specific set fills in the creation parameters,
 * with input, output and the type-dependent options required. Creation then checks the output name
 * and each numeric value, converts the ELF through McSecureBinary, and writes an unsigned .raw
 * file, a key-protected file, or both. Every help or usage display ends the process with exit
 * status 1.
 */
package com.telsatix.mobicore.mobiconvert;

import com.telsatix.mobicore.mobiconvert.util.CommandOptions;
import com.telsatix.mobicore.mobiconvert.util.InvalidInput;
import com.telsatix.mobicore.mobiconvert.util.McSecureBinary;
import com.telsatix.mobicore.mobiconvert.util.McSecureBinaryHeader;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class is used as main class of the MobiConvert tool.
 */
public class MobiConvert {
    /**
     * Version of the converter itself, printed by productHeader as V1.2.
     */
    public static final int CONVERT_VERSION_NUMBER_MAJOR = 1;
    public static final int CONVERT_VERSION_NUMBER_MINOR = 2;
    /**
     * MCLF format version bounds as major/minor pairs, 2.1 at the low end and 2.3 at the high end.
     */
    public static final int MCLF_MIN_VERSION_MAJOR = 2;
    public static final int MCLF_MIN_VERSION_MINOR = 1;
    public static final int MCLF_MAX_VERSION_MAJOR = 2;
    public static final int MCLF_MAX_VERSION_MINOR = 3;

    /**
     * Shared parse result: commandParsing and its helpers write the chosen mode and every creation
     * parameter here, and main and the mode methods read it back, so parsing must finish before
     * any mode runs.
     */
    static CommandOptions cmdOptions = new CommandOptions();

    /**
     * Banner printed above every help text by showHelpFormatted.
     */
    static final String productHeader = "MobiConvert V" + CONVERT_VERSION_NUMBER_MAJOR + "."
            + CONVERT_VERSION_NUMBER_MINOR
            + " Copyright 2011 Example Vendor Ltd. All rights reserved.\n";
    /**
     * Syntax lines handed to HelpFormatter as the usage line; usage covers all modes, while
     * drUsage, spTlUsage and sysTlUsage list what each service type needs, with bracketed items
     * optional.
     */
    static final String usage = "[-b <pathToBinary>] [-o <pathToOutput>] [-k <pathToKeyFile>] [-s <serviceType>|-?|-h <pathToFileToRead>|-g] [-f <flags>] [-m <memoryType>]"
            + "[-i <numberOfInstances>] [-n <numberOfThreads>] [-d <driverId>] [-iv <major.minor>]";
    static final String drUsage = "-b <pathToBinary> -o <pathToOutput> -k <pathToKeyFile> -s <serviceType> -d <driverId> -iv <major.minor> [-f <flags>]"
            + "[-i <numberOfInstances>] [-n <numberOfThreads>] [-m <memoryType>]";
    static final String spTlUsage = "-b <pathToBinary> -o <pathToOutput> -k <pathToKeyFile> -s <serviceType> [-m <memoryType>]"
            + "[-i <numberOfInstances>] [-n <numberOfThreads>] [-f <flags>]";
    static final String sysTlUsage = "-b <pathToBinary> -o <pathToOutput> -k <pathToKeyFile> -s <serviceType> "
            + "[-f <flags>] [-m <memoryType>]" + "[-i <numberOfInstances>] [-n <numberOfThreads>]";
    /**
     * Usage lines for the header display mode and the UUID generation mode.
     */
    static final String headerUsage = "-header < file>";
    static final String uuidUsage = "-genuuid4";
    /**
     * Empty text placed between the usage line and the option list; the footer follows the option
     * list.
     */
    static final String helpHeader = "";
    static final String helpFooter = "For more information, read the 'Signing a Trustlet with the MobiConvert library' in the user guide.";

    /**
     * One parser instance serves both the first full-set parse and the second service-specific
     * parse.
     */
    static final CommandLineParser parser = new BasicParser();

    /**
     * Full option set used by the first parse and the general help: every creation option plus
     * help, header and genuuid4, and the required mode group added in the second static block.
     */
    static final Options options;

    /* all options needed */
    static final Option genuuid4 = new Option("g", "genuuid4", false,
            "generate a version 4 UUID according to RFC 4122 and exit");
    /**
     * Assigned once in the static block below; the same Option objects are shared by every option
     * set built later, so a change such as setRequired affects every set built after it.
     */
    static final Option help;
    /**
     * Its argument is the path of the binary whose header is shown.
     */
    static final Option header = new Option("h", "header", true, "show the header of the file given as argument");
    static final Option servicetype;
    static final Option bin;
    static final Option output;
    static final Option keyfile;
    static final Option unsignOutput;
    static final Option interfaceversion;
    static final Option relaxedOut;
    static final Option relaxedLen;
    static final Option flags;
    static final Option memtype;
    static final Option numberofinstances;
    static final Option driverid;
    static final Option numberofthreads;
    static {
        // OptionBuilder keeps its settings in static state until create() builds the option and
        // resets the builder, so each group of calls must end with create() before the next option
        // starts. hasOptionalArg lets -? appear alone for general help or with a number that
        // selects one help screen.
        OptionBuilder.withLongOpt("help");
        OptionBuilder
                .withDescription("no argument: all parameters, 1: driver parameters,2: Service Provider Trustlet parameters, 3: system Trustlet parameters, 4: header mode parameters");
        OptionBuilder.hasOptionalArg();
        help = OptionBuilder.create("?");

        OptionBuilder.withLongOpt("servicetype");
        OptionBuilder
                .withDescription("service type of input file (1: driver | 2: trustlet | 3: system trustlet)");
        OptionBuilder.hasArg();
        // withType(Number.class) makes getParsedOptionValue return a Number, which getIntParameter
        // turns into an int; the same holds for -f, -m, -i, -d and -n.
        OptionBuilder.withType(Number.class);
        OptionBuilder.withArgName("integer");
        servicetype = OptionBuilder.create("s");

        OptionBuilder.withLongOpt("bin");
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("name of the ELF input file");
        bin = OptionBuilder.create("b");

        OptionBuilder.withLongOpt("output");
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("Output file name. Name must be [path]UUID.extension (UUID 32 char. length in hex format) The extension is tlbin for trustlets and drbin for drivers. Extension .raw is appeneded for unsigned output file.");
        // nameCheck later requires 32 characters before the first dot and an extension that
        // matches the service type.
        output = OptionBuilder.create("o");

        OptionBuilder.withLongOpt("keyfile");
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("name of the key file [path]filename.xml, which contains key (trustlet) or key pair (driver or system trustlet)");
        keyfile = OptionBuilder.create("k");

        OptionBuilder.withLongOpt("nosign");
        OptionBuilder.withDescription("Output is unsigned.");
        // create() without a short name gives an option reachable only as --nosign.
        unsignOutput = OptionBuilder.create();

        OptionBuilder.withLongOpt("interfaceversion");
        OptionBuilder.withArgName("major.minor");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("give the version of the interface in the format major.minor ");
        // Short name iv takes a string that checkInterfaceVersionFormat validates later.
        interfaceversion = OptionBuilder.create("iv");

        // Flags without arguments; relaxedout lets a file name of 32 or more characters skip
        // nameCheck in serviceCreationMode.
        relaxedOut = new Option("rO", "relaxedout", false, "use less checks for the output file name");
        relaxedLen = new Option("rL", "relaxedlen", false, "no Limit on the trustlet length");

        OptionBuilder.withLongOpt("flags");
        OptionBuilder
                .withDescription("0 = no flag, 1 = permanent, 2 = service has no WSM control interface, 4 = debuggable, add the value of the different flags you want");
        OptionBuilder.withType(Number.class);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("integer");
        // Flag values are summed into one integer, e.g. permanent plus debuggable gives 1 + 4 = 5;
        // checkFlags bounds the total.
        flags = OptionBuilder.create("f");

        OptionBuilder.withLongOpt("memtype");
        OptionBuilder
                .withDescription("0 = internal memory prefered, 1 = internal memory used, 2 = external memory used");
        OptionBuilder.withType(Number.class);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("integer");
        // checkMemoryType accepts the range from MCLF_MEM_TYPE_INTERNAL_PREFERRED to
        // MCLF_MEM_TYPE_EXTERNAL.
        memtype = OptionBuilder.create("m");

        OptionBuilder.withLongOpt("numberofinstances");
        OptionBuilder
                .withDescription("number of instances (1 for drivers, between 1 and 16 both included for Trustlets)");
        OptionBuilder.hasArg();
        OptionBuilder.withType(Number.class);
        OptionBuilder.withArgName("integer");
        // Checked per service type by checkNumberOfInstances.
        numberofinstances = OptionBuilder.create("i");

        OptionBuilder.withLongOpt("driverid");
        OptionBuilder.withDescription("driver identifier");
        OptionBuilder.withType(Number.class);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("integer");
        // Made required only for drivers by parseDrWithHelpForException; checkDriverId rejects
        // values below 101.
        driverid = OptionBuilder.create("d");

        OptionBuilder.withLongOpt("numberofthreads");
        OptionBuilder
                .withDescription("number of threads (1 for Trustlets, between 1 and 8 both included for drivers)");
        OptionBuilder.hasArg();
        OptionBuilder.withType(Number.class);
        OptionBuilder.withArgName("integer");
        // Checked per service type by checkNumberOfThreads.
        numberofthreads = OptionBuilder.create("n");
    }

    /* options for the different help display modes */
    static Options hDrvOptions;
    /**
     * Option sets used only for help output, for the driver screen, the header screen and UUID
     * mode.
     */
    static Options hHeaderOptions;
    static Options hGenUuid;
    static {

        /* add help and header mode option to all possible parameters */
        options = createDrvOptions();
        // This block runs after the one above, so every Option field already exists; the full set
        // starts from the driver set, the largest creation set, and gains the three mode options.
        options.addOption(help);
        options.addOption(header);
        options.addOption(genuuid4);

        /* different group of options for error message display */
        // driver options
        hDrvOptions = createDrvOptions();

        hGenUuid = new Options();
        hGenUuid.addOption(genuuid4);

        // header options
        hHeaderOptions = new Options();
        hHeaderOptions.addOption(header);

        // The group is exclusive and required: exactly one of -s, -h, -g or -? must be given, so
        // the first parse fails with a ParseException when none or more than one appears.
        OptionGroup firstPars = new OptionGroup();
        firstPars.addOption(servicetype);
        firstPars.addOption(header);
        firstPars.addOption(genuuid4);
        firstPars.addOption(help);
        firstPars.setRequired(true);
        options.addOptionGroup(firstPars);
    }

    /**
     * command line argument parsing main while creation a trustlet/driver for a
     * given ".elf"
     */

    public static void main(String[] args) {
        // commandParsing either fills cmdOptions or ends the process through a help display, so
        // the dispatch below runs only after a successful parse. Header mode is tested first, then
        // UUID mode; otherwise only the -s branch can have run, so creation mode follows.
        commandParsing(args, options);
        if (cmdOptions.getHeader() != null) {
            displayHeaderMode();
        } else if (cmdOptions.getGenUuid()) {
            displayUuidMode();
        } else {
            serviceCreationMode();
        }
    }

    /**
     * Parses once with the full set, where the required group ensures a single mode option, then
     * hands off to that mode's handler; only the service-type branch parses again.
     */
    private static void commandParsing(String[] args, Options options) {
        try {
            CommandLine line = parser.parse(options, args);
            if (line.hasOption(help.getLongOpt())) {
                // display general help (all possible options for all mode)
                showHelp(options, line);
            } else if (line.hasOption(servicetype.getLongOpt())) {
                // The service type is stored before parseService because that method chooses the
                // option set and the required options from it.
                cmdOptions.setServiceType(getIntParameter(line, servicetype));
                parseService(args, options);
            } else if (line.hasOption(header.getLongOpt())) {
                cmdOptions.setHeader(parseHeaderMode(headerUsage, hHeaderOptions, line));
            } else if (line.hasOption(genuuid4.getLongOpt())) {
                cmdOptions.setGenUuid(parseUuidMode(line));
            }
        } catch (ParseException exp) {
            // oops, something went wrong

            System.err.println("Unexpected exception:" + exp.getMessage());
            // Ends the process with status 1, so a parse failure never reaches the dispatch in
            // main.
            showHelpFormatted(usage, options);
        }
    }

    private static void showHelp(Options options, CommandLine line) throws ParseException {
        // A bare -? yields the default "0"; -? 2 shows the service provider trustlet screen, and
        // any unlisted value such as 7 falls to the full list.
        String parsedHelp = line.getOptionValue("help", "0");
        if (parsedHelp.equals("1")) {
            // display driver options help message
            showServiceHelp(1);
        } else if (parsedHelp.equals("2")) {
            // display Trustlet options help message
            showServiceHelp(2);
        } else if (parsedHelp.equals("3")) {
            // display system Trustlet options help message
            showServiceHelp(3);
        } else if (parsedHelp.equals("4")) {
            // display header options help message
            showHelpFormatted(headerUsage, hHeaderOptions);
        } else {
            // display all option
            showServiceHelp(0);
        }
    }

    /**
     * Maps 1, 2 and 3 to the driver, service provider trustlet and system trustlet screens; any
     * other value prints the general usage.
     */
    private static void showServiceHelp(int type) {
        switch (type) {
        case 1:
            // Driver
            showHelpFormatted(drUsage, hDrvOptions);
            break;
        case 2:
            // Sp Trustlet
            showHelpFormatted(spTlUsage, createTlOptionSet());
            break;
        case 3:
            // System Trustlet
            showHelpFormatted(sysTlUsage, createTlOptionSet());
            break;
        default:
            showHelpFormatted(usage, options);
            break;
        }
        System.exit(1);
    }

    /**
     * Reads only the header of the given file and prints it; an IOException is printed as a stack
     * trace and the method returns normally.
     */
    private static void displayHeaderMode() {
        /* Header only display: display the trustlet/driver header and exit */

        McSecureBinaryHeader hdr;

        System.out.println("MODE = Show trustlet/driver header only");
        try {
            hdr = McSecureBinary.readBinaryHeader(cmdOptions.getHeader());
            hdr.show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the path given to -h. A missing value prints the header help, which exits; creation
     * options given alongside it only produce warnings.
     */
    private static String parseHeaderMode(String headerUsage, Options hHeaderOptions, CommandLine line) {
        String parsedHeader = line.getOptionValue("header");
        if (parsedHeader == null) {
            System.err.println("ERROR: Missing file to be read");
            showHelpFormatted(headerUsage, hHeaderOptions);
        }
        // Passes the long name "header" as the mode, so the warnings read "in the header mode".
        checkUnused(header.getLongOpt(), line);
        return parsedHeader;
    }

    /**
     * UUID.randomUUID gives 36 characters with four dashes; removing them leaves 32 hex digits,
     * the exact length nameCheck requires before the extension of an output name.
     */
    private static void displayUuidMode() {
        /* UUID generation: display a random version 4 UUID without dashes */

        String tempUuid = UUID.randomUUID().toString();
        tempUuid = tempUuid.replace("-", "");

        System.out.printf("The generated uuid (type 4) is \n");
        System.out.println(tempUuid);
    }

    /**
     * Always returns true after warning about any creation options on the line.
     */
    private static Boolean parseUuidMode(CommandLine line) {
        Boolean parsedGenUuid = true;
        checkUnused("UUID generation", line);
        return parsedGenUuid;
    }

    /**
     * Warns once for each of the ten listed creation options present; a warning never stops the
     * run.
     */
    private static void checkUnused(String mode, CommandLine line) {
        checkUnusedOption(mode, line, output.getLongOpt());
        checkUnusedOption(mode, line, bin.getLongOpt());
        checkUnusedOption(mode, line, unsignOutput.getLongOpt());
        checkUnusedOption(mode, line, keyfile.getLongOpt());
        checkUnusedOption(mode, line, flags.getLongOpt());
        checkUnusedOption(mode, line, memtype.getLongOpt());
        checkUnusedOption(mode, line, servicetype.getLongOpt());
        checkUnusedOption(mode, line, numberofinstances.getLongOpt());
        checkUnusedOption(mode, line, numberofthreads.getLongOpt());
        checkUnusedOption(mode, line, driverid.getLongOpt());
    }

    private static void checkUnusedOption(String mode, CommandLine line, String option) {
        if (line.hasOption(option)) {
            System.err.println("Warning: MobiConvert is in the " + mode + " mode, "
                    + "the " + option + " parameter is ignored.");
        }
    }

    /**
     * Needs the option typed as Number and present: getParsedOptionValue returns null for an
     * absent option, so callers test hasOption first or rely on a required option. intValue
     * narrows the parsed Number, so a value too large for an int raises no error here.
     */
    static int getIntParameter(CommandLine line, Option option) throws ParseException {
        return ((Number) line.getParsedOptionValue(option.getLongOpt()))
                .intValue();
    }

    private static void serviceCreationMode() {
        /* Trustlet and driver creation */
        /* construct file names */
        String uuid;
        String fileName;
        // Local McSecureBinary that shadows the static bin option inside this method.
        McSecureBinary bin = null;

        try {
            System.out.println("MODE = Creating trustlet/driver from ELF");
            // getName drops any directory, so the checks below see only the last path element;
            // "out/<32 chars>.tlbin" gives "<32 chars>.tlbin".
            File tmpFile = new File(cmdOptions.getSecureBinaryName());
            fileName = tmpFile.getName();

            // nameCheck runs unless -rO was given and the name has at least 32 characters; a
            // shorter name is checked even with -rO, which keeps the substring below in range.
            if (!cmdOptions.getRelaxedOut() || fileName.length() < 32) {
                nameCheck(cmdOptions.getSecureBinaryName(), cmdOptions.getServiceType(),
                        fileName);
            }

            // The first 32 characters of the file name become the UUID. nameCheck has ensured that
            // the part before the first dot is exactly 32 long, but with -rO that check is skipped
            // for a name of at least 32 characters, which is taken as it stands.
            uuid = fileName.substring(0, 32);

            // Every parameter check runs before the ELF file is read, so a bad value ends the run
            // with no conversion; the check methods declare ParseException, which the outer catch
            // reports with the service help.
            try {
                /* check parameters validity */
                /* generic parameters checking */
                if (cmdOptions.getServiceType() == McSecureBinaryHeader.SERVICE_TYPE_DRIVER) {
                    // Driver id and interface version exist only for drivers, where
                    // parseDrWithHelpForException made both required.
                    checkDriverId();
                    checkInterfaceVersionFormat(cmdOptions.getInterfaceVersion());
                }
                checkFlags(cmdOptions.getFlags());
                checkNumberOfInstances();
                checkMemoryType(cmdOptions.getMemType());
                checkNumberOfThreads(cmdOptions.getServiceType(), cmdOptions.getNumberOfThreads());

                // Builds the binary from the ELF using all parameters in cmdOptions and the
                // 32-character uuid.
                bin = McSecureBinary.elfToBinary(cmdOptions, uuid, cmdOptions.getElfName());
            } catch (IOException e) {
                System.out.println("Elf conversion failed: " + e.getLocalizedMessage());
                e.printStackTrace();
                return;
            }

            /* fail first if no signing and no key provided */
            if (!cmdOptions.isOutputNosign() && cmdOptions.getKeyName() == null) {
                System.out.println("No keyfile and no unsigned output. No output produced.");
                return;
            }

            // With --nosign the image goes to the output name plus ".raw" before any signing, so
            // with a key file as well both files appear: for "X.tlbin", first "X.tlbin.raw", then
            // "X.tlbin".
            if (cmdOptions.isOutputNosign()) {
                try {
                    bin.writeUnproteced(cmdOptions.getSecureBinaryName() + ".raw");
                } catch (IOException e) {
                    System.out.println("Unsigned binary writing failed: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return;
                }
            }
            // Reached without a key only when --nosign was given, so the run ends after the raw
            // file.
            if (cmdOptions.getKeyName() == null)
                return;

            try {
                // The key file is applied before writing, and the protected output goes to the
                // output name exactly as given.
                bin.addProtection(cmdOptions.getKeyName());
                bin.writeProtected(cmdOptions.getSecureBinaryName());
            } catch (IOException e) {
                System.out.println("Binary protection / writing failed: " + e.getLocalizedMessage());
                e.printStackTrace();
                return;
            }
        } catch (ParseException ex) {
            System.err.println("ERROR: " + ex.getMessage());
            // Shows the help screen for the parsed service type and exits.
            showServiceHelp(cmdOptions.getServiceType());
        }

    }

    /**
     * Second-pass parse for creation mode: re-parses all arguments with the option set of the
     * stored service type, so options foreign to that type, such as -d for a trustlet, become
     * parse errors.
     */
    private static void parseService(String[] args, Options options) throws ParseException {
        try {
            /*
             * set some parameters to required before reparsing in function of
             * the type (they are not required if general help must be
             * displayed)
             */
            bin.setRequired(true);
            // Marking -b and -o required must come before the per-type set is built, because
            // Commons CLI Options records an option as required when it is added; the full set was
            // built earlier, so help and the other modes parse without them.
            output.setRequired(true);
            switch (cmdOptions.getServiceType()) {
            case McSecureBinaryHeader.SERVICE_TYPE_DRIVER:
                // Driver
                parseDrWithHelpForException(args);
                break;
            case McSecureBinaryHeader.SERVICE_TYPE_SP_TRUSTLET:
                // Sp Trustlet
                parseSpTrustletWithHelpForException(args);
                break;
            case McSecureBinaryHeader.SERVICE_TYPE_SYSTEM_TRUSTLET:
                // System Trustlet
                parseSysTrustletWithHelpForException(args);
                break;
            default:
                // Any other service type is rejected with InvalidInput.
                throw new InvalidInput("Service type %d not allowed.", cmdOptions.getServiceType());
            }
        } catch (ParseException exp) {
            // oops, something went wrong
            System.err.println("ERROR: " + exp.getMessage());
            // For a type outside 1 to 3, showServiceHelp falls back to the general usage; in every
            // case it exits.
            showServiceHelp(cmdOptions.getServiceType());
        }
    }

    /**
     * Builds a new set on each call, so it reflects the required flags set on the shared Option
     * objects at that moment; it holds no mode options (-?, -h, -g), so those are unknown in a
     * service parse.
     */
    private static Options createTlOptionSet() {
        Options options = new Options();
        options.addOption(bin);
        options.addOption(output);
        options.addOption(unsignOutput);
        options.addOption(keyfile);
        options.addOption(memtype);
        options.addOption(numberofinstances);
        options.addOption(numberofthreads);
        options.addOption(servicetype);
        options.addOption(relaxedOut);
        options.addOption(relaxedLen);
        options.addOption(flags);
        return options;
    }

    /**
     * The trustlet set plus the two driver-only options.
     */
    private static Options createDrvOptions() {
        Options hDrvOptions = createTlOptionSet();
        hDrvOptions.addOption(interfaceversion);
        hDrvOptions.addOption(driverid);
        return hDrvOptions;
    }

    /**
     * Both trustlet types parse with the same option set and store the same creation parameters.
     */
    private static void parseSpTrustletWithHelpForException(String args[])
            throws ParseException {
        Options spTlOptions = createTlOptionSet();
        final CommandLine line = parser.parse(spTlOptions, args);
        setServiceParameters(line);
    }

    private static void parseSysTrustletWithHelpForException(
            String args[]) throws ParseException {
        Options sysTlOptions = createTlOptionSet();
        final CommandLine line = parser.parse(sysTlOptions, args);
        setServiceParameters(line);
    }

    private static void parseDrWithHelpForException(String args[]) throws ParseException {

        // Set before createDrvOptions for the same reason as in parseService, so a driver parse
        // fails without -d or -iv; the flags stay on the shared objects afterwards.
        driverid.setRequired(true);
        interfaceversion.setRequired(true);
        Options drvOptions = createDrvOptions();
        final CommandLine line = parser.parse(drvOptions, args);
        setServiceParameters(line);
        // -iv is required by now, so the parse above has already failed if it is absent.
        cmdOptions.setInterfaceVersion(line.getOptionValue(interfaceversion.getLongOpt()));
        if (line.hasOption(driverid.getLongOpt())) {
            cmdOptions.setDriverId(getIntParameter(line, driverid));
        }
    }

    /**
     * Copies parsed values into cmdOptions; optional values are written only when present and
     * otherwise keep what cmdOptions already holds, while the nosign flag is always overwritten.
     */
    static void setServiceParameters(CommandLine line) throws ParseException {
        cmdOptions.setElfName(line.getOptionValue(bin.getLongOpt()));
        cmdOptions.setSecureBinaryName(line.getOptionValue(output.getLongOpt()));

        /* optional parameters */
        if (line.hasOption(flags.getLongOpt())) {
            cmdOptions.setFlags(getIntParameter(line, flags));
        }

        if (line.hasOption(memtype.getLongOpt())) {
            cmdOptions.setMemType(getIntParameter(line, memtype));
        }

        if (line.hasOption(relaxedLen.getLongOpt())) {
            cmdOptions.setRelaxedLen(true);
        }

        if (line.hasOption(relaxedOut.getLongOpt())) {
            cmdOptions.setRelaxedOut(true);
        }

        if (line.hasOption(numberofinstances.getLongOpt())) {
            cmdOptions.setNumberOfInstances(getIntParameter(line, numberofinstances));
        }

        if (line.hasOption(numberofthreads.getLongOpt())) {
            cmdOptions.setNumberOfThreads(getIntParameter(line, numberofthreads));
        }

        cmdOptions.setOutputNosign(line.hasOption(unsignOutput.getLongOpt()));

        // Without -k the key name keeps its value in cmdOptions; serviceCreationMode treats null
        // as no signing.
        if (line.hasOption(keyfile.getLongOpt())) {
            cmdOptions.setKeyName(line.getOptionValue(keyfile.getLongOpt()));

        }
    }

    /**
     * Driver ids must be at least 101; 100 or less, e.g. 50, is rejected.
     */
    private static void checkDriverId() throws ParseException {
        if (cmdOptions.getDriverId() < 101) {
            throw new InvalidInput("driverId is out of range (should be >100) <%d \n", cmdOptions.getDriverId());
        }
    }

    /**
     * Drivers need exactly one instance; both trustlet types need 1 to MAX_NUMBER_OF_INSTANCES
     * inclusive; other types pass unchecked here.
     */
    private static void checkNumberOfInstances() throws ParseException {
        switch (cmdOptions.getServiceType()) {
        case McSecureBinaryHeader.SERVICE_TYPE_DRIVER:
            if (cmdOptions.getNumberOfInstances() != 1) {
                throw new InvalidInput("The number of instances is out of range (should be 1). <%d\n",
                        cmdOptions.getNumberOfInstances());
            }
            break;
        case McSecureBinaryHeader.SERVICE_TYPE_SP_TRUSTLET:
        case McSecureBinaryHeader.SERVICE_TYPE_SYSTEM_TRUSTLET:
            if (cmdOptions.getNumberOfInstances() < 1 || cmdOptions.getNumberOfInstances() > McSecureBinaryHeader.MAX_NUMBER_OF_INSTANCES) {
                throw new InvalidInput("The number of instances is out of range (1-%d) <%d\n",
                        McSecureBinaryHeader.MAX_NUMBER_OF_INSTANCES, cmdOptions.getNumberOfInstances());
            }
            break;
        default:
            break;
        }
    }

    /**
     * Splits the file name at its first dot: the part before must be exactly 32 characters, and
     * the rest, dot included, must be .drbin for drivers or .tlbin for either trustlet type. A
     * 32-character base followed by ".tlbin.raw" fails, because the extension is then
     * ".tlbin.raw".
     */
    private static void nameCheck(String parsedSecureBinaryName,
            int parsedServiceType,
            String fileName) throws ParseException {
        int inx = fileName.indexOf('.');
        // inx is -1 when there is no dot and 0 when the name starts with one; both are rejected
        // before the substrings are taken.
        if (inx < 1) {
            throw new InvalidInput("Invalid file name <%s>\n", fileName);
        }
        String base = fileName.substring(0, inx);
        String extension = fileName.substring(inx);

        if (32 != base.length()) {
            throw new InvalidInput("Trustlet/Driver file name is wrong <%s>\n", parsedSecureBinaryName);
        }

        switch (parsedServiceType) {
        case McSecureBinaryHeader.SERVICE_TYPE_DRIVER:
            if (!extension.equals(".drbin")) {
                throw new InvalidInput("The extension of the driver name is wrong <%s>\n", extension);
            }
            break;
        case McSecureBinaryHeader.SERVICE_TYPE_SP_TRUSTLET:
        case McSecureBinaryHeader.SERVICE_TYPE_SYSTEM_TRUSTLET:
            if (!extension.equals(".tlbin")) {
                throw new InvalidInput("The extension of the trustlet name is wrong <%s>\n", extension);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Accepts major.minor where both parts parse as int and neither exceeds 0xFFFF (65535). "2.1"
     * gives dot index 1, major 2, minor 1, and passes; "1.2.3" leaves "2.3" as the minor, which
     * fails to parse; "2." leaves an empty minor and fails.
     */
    private static void checkInterfaceVersionFormat(String parsedInterfaceVersion) throws ParseException {
        int interfaceVersionMajor;
        int interfaceVersionMinor;
        int inx;

        inx = parsedInterfaceVersion.indexOf(".");
        if (inx == -1) {
            throw new InvalidInput("the interface version was not given in the major.minor format");
        }
        try {
            interfaceVersionMajor = Integer.parseInt(parsedInterfaceVersion.substring(0, inx));
            interfaceVersionMinor = Integer.parseInt(parsedInterfaceVersion.substring(inx + 1));
            if (interfaceVersionMinor > 0xFFFF) {
                throw new InvalidInput("the interface minor version is too big");
            }
            if (interfaceVersionMajor > 0xFFFF) {
                throw new InvalidInput("the interface major version is too big");
            }
        } catch (NumberFormatException e) {
            // A parse failure gives the same format message as a missing dot.
            throw new InvalidInput("the interface version was not given in the major.minor format");
        }
    }

    /**
     * Drivers take 1 to MAX_NUMBER_OF_THREADS threads; both trustlet types need exactly 1.
     */
    private static void checkNumberOfThreads(int parsedServiceType, int parsedNumberOfThreads) throws ParseException {
        switch (parsedServiceType) {
        case McSecureBinaryHeader.SERVICE_TYPE_DRIVER:
            if (parsedNumberOfThreads > McSecureBinaryHeader.MAX_NUMBER_OF_THREADS || parsedNumberOfThreads < 1) {
                throw new InvalidInput("The number of threads is out of range (1-%d) <%d\n",
                        McSecureBinaryHeader.MAX_NUMBER_OF_THREADS, parsedNumberOfThreads);
            }
            break;
        case McSecureBinaryHeader.SERVICE_TYPE_SP_TRUSTLET:
        case McSecureBinaryHeader.SERVICE_TYPE_SYSTEM_TRUSTLET:
            if (parsedNumberOfThreads != 1) {
                throw new InvalidInput("The number of threads is out of range (1) <%d\n", parsedNumberOfThreads);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private static void checkMemoryType(int parsedMemType) throws ParseException {
        if (parsedMemType < McSecureBinaryHeader.MCLF_MEM_TYPE_INTERNAL_PREFERRED || parsedMemType > McSecureBinaryHeader.MCLF_MEM_TYPE_EXTERNAL) {
            throw new InvalidInput("Memory type is out of range (0-2) <%d\n", parsedMemType);
        }
    }

    /**
     * Accepts any sum from 0 to MC_SERVICE_HEADER_FLAGS_MAX inclusive.
     */
    private static void checkFlags(int parsedFlags) throws ParseException {
        if (parsedFlags < 0 || parsedFlags > McSecureBinaryHeader.MC_SERVICE_HEADER_FLAGS_MAX) {
            throw new InvalidInput("Flags value is out of range\n");
        }
    }

    /* dump usage for user */
    private static void showHelpFormatted(String usage, Options options) {
        // Every help display ends here: the banner and the HelpFormatter output go to standard
        // output and the process exits with status 1, so no caller continues past this call.
        System.out.println("\n" + productHeader);
        HelpFormatter helpFormatter = new HelpFormatter();
        // print usage, options, help header and footer
        helpFormatter.printHelp(usage, helpHeader, options, helpFooter);

        // exit properly
        System.exit(1);
    }
}
