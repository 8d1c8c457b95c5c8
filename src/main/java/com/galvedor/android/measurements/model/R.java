package com.galvedor.android.measurements.model;

public final class R {
    private R() {}

    public static final class attr {
        /**  Id of the view to be set affixed to window after the affixed measured height is computed. 
         The scroller can only scroll down acording to this view's height.
        <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
        or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".</p>
        <p>May be a string value, using '\\;' to escape characters such as '\\n' or '\\uxxxx' for a unicode character;.</p>
        
        <p>This may also be a reference to a resource (in the form
        "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
        theme attribute (in the form
        "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
        containing a value of this type.</p>
        */
        public static final int affixingView = 0x7f040022;
        /** Id of the view to be used as top from which affixing to be applied. 
         Scrolling affixes the affixing view at the top of this view once this view is scrolled off the screen.
        <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
        or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".</p>
        <p>May be a string value, using '\\;' to escape characters such as '\\n' or '\\uxxxx' for a unicode character;.</p>
        
        <p>This may also be a reference to a resource (in the form
        "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
        theme attribute (in the form
        "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
        containing a value of this type.</p>
        */
        public static final int anchorView = 0x7f04002b;

        private attr() {}
    }
    public static final class plurals {
        /**  Example: 2 days in the future 
         */
        public static final int joda_time_android_abbrev_in_num_days = 0x7f0d0001;
        /**  Example: 2 hours in the future 
         */
        public static final int joda_time_android_abbrev_in_num_hours = 0x7f0d0002;
        /**  Example: 2 minutes in the future 
         */
        public static final int joda_time_android_abbrev_in_num_minutes = 0x7f0d0003;
        /**  Example: 2 seconds in the future 
         */
        public static final int joda_time_android_abbrev_in_num_seconds = 0x7f0d0004;
        /**  Example: 2 days ago 
         */
        public static final int joda_time_android_abbrev_num_days_ago = 0x7f0d0005;
        /**  Example: 2 hours ago 
         */
        public static final int joda_time_android_abbrev_num_hours_ago = 0x7f0d0006;
        /**  Example: 2 minutes ago 
         */
        public static final int joda_time_android_abbrev_num_minutes_ago = 0x7f0d0007;
        /**  Example: 2 seconds ago 
         */
        public static final int joda_time_android_abbrev_num_seconds_ago = 0x7f0d0008;
        /**  Example: 2 hours 
         */
        public static final int joda_time_android_duration_hours = 0x7f0d0009;
        /**  Example: 2 minutes 
         */
        public static final int joda_time_android_duration_minutes = 0x7f0d000a;
        /**  Example: 2 seconds 
         */
        public static final int joda_time_android_duration_seconds = 0x7f0d000b;
        /**  Example: in 2 days, 20 hours 
         */
        public static final int joda_time_android_in_num_days = 0x7f0d000c;
        /**  Example: in 2 hours, 20 minutes 
         */
        public static final int joda_time_android_in_num_hours = 0x7f0d000d;
        /**  Example: in 2 minutes, 20 seconds 
         */
        public static final int joda_time_android_in_num_minutes = 0x7f0d000e;
        /**  Example: in 1 minute 
         */
        public static final int joda_time_android_in_num_seconds = 0x7f0d000f;
        /**  Example: 2 days ago, 20 hours ago 
         */
        public static final int joda_time_android_num_days_ago = 0x7f0d0010;
        /**  Example: 2 hours ago, 20 minutes ago 
         */
        public static final int joda_time_android_num_hours_ago = 0x7f0d0011;
        /**  Example: 2 minutes ago, 20 seconds ago 
         */
        public static final int joda_time_android_num_minutes_ago = 0x7f0d0012;
        /**  Example: 1 minute ago 
         */
        public static final int joda_time_android_num_seconds_ago = 0x7f0d0013;

        private plurals() {}
    }
    public static final class string {
        /**  Metric label for measurement details 
         */
        public static final int label_measurement_details_breakdown_local = 0x7f0f00a9;
        /**  Metric label for measurement details 
         */
        public static final int label_measurement_details_breakdown_you = 0x7f0f00aa;
        /**  (for date) e.g. "Aug 4, 2010 12:57:21 PM UTC-07:00" 
$1$s is the date (e.g. "Aug 4, 2010") $2$s is the time with timezone (e.g. "12:57:21 PM UTC-07:00") 
         */
        public static final int joda_time_android_date_time = 0x7f0f00a2;
        /**  (preposition) e.g., "on Aug 4, 2010" 
         */
        public static final int joda_time_android_preposition_for_date = 0x7f0f00a3;
        /**  (preposition) e.g., "at 1:47:19 PM" 
         */
        public static final int joda_time_android_preposition_for_time = 0x7f0f00a4;
        /**  (for relative time) e.g., "Yesterday" and "3 days from now" 
$1$s is quantity text (e.g. "3 days) $2$s is relative time or "from now". (e.g. "from now" or "ago") 
         */
        public static final int joda_time_android_relative_time = 0x7f0f00a5;

        private string() {}
    }
    public static final class styleable {
        /** Attributes that can be used with a AffixingScrollView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AffixingScrollView_affixingView com.galvedor.android.measurements:affixingView}</code></td><td> Id of the view to be set affixed to window after the affixed measured height is computed.</td></tr>
           <tr><td><code>{@link #AffixingScrollView_anchorView com.galvedor.android.measurements:anchorView}</code></td><td> Id of the view to be used as top from which affixing to be applied.</td></tr>
           </table>
           @see #AffixingScrollView_affixingView
           @see #AffixingScrollView_anchorView
         */
        public static final int[] AffixingScrollView = {
            0x7f040022, 0x7f04002b
        };
        /**
          <p>This symbol is the offset where the {@link com.galvedor.android.measurements.R.attr#affixingView}
          attribute's value can be found in the {@link #AffixingScrollView} array.


          <p>May be a string value, using '\\;' to escape characters such as '\\n' or '\\uxxxx' for a unicode character;.
          <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>" or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          
          @attr name com.galvedor.android.measurements:affixingView
        */
        public static final int AffixingScrollView_affixingView = 0;
        /**
          <p>This symbol is the offset where the {@link com.galvedor.android.measurements.R.attr#anchorView}
          attribute's value can be found in the {@link #AffixingScrollView} array.


          <p>May be a string value, using '\\;' to escape characters such as '\\n' or '\\uxxxx' for a unicode character;.
          <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>" or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          
          @attr name com.galvedor.android.measurements:anchorView
        */
        public static final int AffixingScrollView_anchorView = 1;

        private styleable() {}
    }
    public static final class raw {
        /**  Africa/Abidjan 
         */
        public static final int joda_time_android_tzdata_africa_abidjan = 0x7f0e0001;
        /**  Africa/Accra 
         */
        public static final int joda_time_android_tzdata_africa_accra = 0x7f0e0002;
        /**  Africa/Addis_Ababa 
         */
        public static final int joda_time_android_tzdata_africa_addis_ababa = 0x7f0e0003;
        /**  Africa/Algiers 
         */
        public static final int joda_time_android_tzdata_africa_algiers = 0x7f0e0004;
        /**  Africa/Asmara 
         */
        public static final int joda_time_android_tzdata_africa_asmara = 0x7f0e0005;
        /**  Africa/Asmera 
         */
        public static final int joda_time_android_tzdata_africa_asmera = 0x7f0e0006;
        /**  Africa/Bamako 
         */
        public static final int joda_time_android_tzdata_africa_bamako = 0x7f0e0007;
        /**  Africa/Bangui 
         */
        public static final int joda_time_android_tzdata_africa_bangui = 0x7f0e0008;
        /**  Africa/Banjul 
         */
        public static final int joda_time_android_tzdata_africa_banjul = 0x7f0e0009;
        /**  Africa/Bissau 
         */
        public static final int joda_time_android_tzdata_africa_bissau = 0x7f0e000a;
        /**  Africa/Blantyre 
         */
        public static final int joda_time_android_tzdata_africa_blantyre = 0x7f0e000b;
        /**  Africa/Brazzaville 
         */
        public static final int joda_time_android_tzdata_africa_brazzaville = 0x7f0e000c;
        /**  Africa/Bujumbura 
         */
        public static final int joda_time_android_tzdata_africa_bujumbura = 0x7f0e000d;
        /**  Africa/Cairo 
         */
        public static final int joda_time_android_tzdata_africa_cairo = 0x7f0e000e;
        /**  Africa/Casablanca 
         */
        public static final int joda_time_android_tzdata_africa_casablanca = 0x7f0e000f;
        /**  Africa/Ceuta 
         */
        public static final int joda_time_android_tzdata_africa_ceuta = 0x7f0e0010;
        /**  Africa/Conakry 
         */
        public static final int joda_time_android_tzdata_africa_conakry = 0x7f0e0011;
        /**  Africa/Dakar 
         */
        public static final int joda_time_android_tzdata_africa_dakar = 0x7f0e0012;
        /**  Africa/Dar_es_Salaam 
         */
        public static final int joda_time_android_tzdata_africa_dar_es_salaam = 0x7f0e0013;
        /**  Africa/Djibouti 
         */
        public static final int joda_time_android_tzdata_africa_djibouti = 0x7f0e0014;
        /**  Africa/Douala 
         */
        public static final int joda_time_android_tzdata_africa_douala = 0x7f0e0015;
        /**  Africa/El_Aaiun 
         */
        public static final int joda_time_android_tzdata_africa_el_aaiun = 0x7f0e0016;
        /**  Africa/Freetown 
         */
        public static final int joda_time_android_tzdata_africa_freetown = 0x7f0e0017;
        /**  Africa/Gaborone 
         */
        public static final int joda_time_android_tzdata_africa_gaborone = 0x7f0e0018;
        /**  Africa/Harare 
         */
        public static final int joda_time_android_tzdata_africa_harare = 0x7f0e0019;
        /**  Africa/Johannesburg 
         */
        public static final int joda_time_android_tzdata_africa_johannesburg = 0x7f0e001a;
        /**  Africa/Juba 
         */
        public static final int joda_time_android_tzdata_africa_juba = 0x7f0e001b;
        /**  Africa/Kampala 
         */
        public static final int joda_time_android_tzdata_africa_kampala = 0x7f0e001c;
        /**  Africa/Khartoum 
         */
        public static final int joda_time_android_tzdata_africa_khartoum = 0x7f0e001d;
        /**  Africa/Kigali 
         */
        public static final int joda_time_android_tzdata_africa_kigali = 0x7f0e001e;
        /**  Africa/Kinshasa 
         */
        public static final int joda_time_android_tzdata_africa_kinshasa = 0x7f0e001f;
        /**  Africa/Lagos 
         */
        public static final int joda_time_android_tzdata_africa_lagos = 0x7f0e0020;
        /**  Africa/Libreville 
         */
        public static final int joda_time_android_tzdata_africa_libreville = 0x7f0e0021;
        /**  Africa/Lome 
         */
        public static final int joda_time_android_tzdata_africa_lome = 0x7f0e0022;
        /**  Africa/Luanda 
         */
        public static final int joda_time_android_tzdata_africa_luanda = 0x7f0e0023;
        /**  Africa/Lubumbashi 
         */
        public static final int joda_time_android_tzdata_africa_lubumbashi = 0x7f0e0024;
        /**  Africa/Lusaka 
         */
        public static final int joda_time_android_tzdata_africa_lusaka = 0x7f0e0025;
        /**  Africa/Malabo 
         */
        public static final int joda_time_android_tzdata_africa_malabo = 0x7f0e0026;
        /**  Africa/Maputo 
         */
        public static final int joda_time_android_tzdata_africa_maputo = 0x7f0e0027;
        /**  Africa/Maseru 
         */
        public static final int joda_time_android_tzdata_africa_maseru = 0x7f0e0028;
        /**  Africa/Mbabane 
         */
        public static final int joda_time_android_tzdata_africa_mbabane = 0x7f0e0029;
        /**  Africa/Mogadishu 
         */
        public static final int joda_time_android_tzdata_africa_mogadishu = 0x7f0e002a;
        /**  Africa/Monrovia 
         */
        public static final int joda_time_android_tzdata_africa_monrovia = 0x7f0e002b;
        /**  Africa/Nairobi 
         */
        public static final int joda_time_android_tzdata_africa_nairobi = 0x7f0e002c;
        /**  Africa/Ndjamena 
         */
        public static final int joda_time_android_tzdata_africa_ndjamena = 0x7f0e002d;
        /**  Africa/Niamey 
         */
        public static final int joda_time_android_tzdata_africa_niamey = 0x7f0e002e;
        /**  Africa/Nouakchott 
         */
        public static final int joda_time_android_tzdata_africa_nouakchott = 0x7f0e002f;
        /**  Africa/Ouagadougou 
         */
        public static final int joda_time_android_tzdata_africa_ouagadougou = 0x7f0e0030;
        /**  Africa/Porto-Novo 
         */
        public static final int joda_time_android_tzdata_africa_porto_novo = 0x7f0e0031;
        /**  Africa/Sao_Tome 
         */
        public static final int joda_time_android_tzdata_africa_sao_tome = 0x7f0e0032;
        /**  Africa/Timbuktu 
         */
        public static final int joda_time_android_tzdata_africa_timbuktu = 0x7f0e0033;
        /**  Africa/Tripoli 
         */
        public static final int joda_time_android_tzdata_africa_tripoli = 0x7f0e0034;
        /**  Africa/Tunis 
         */
        public static final int joda_time_android_tzdata_africa_tunis = 0x7f0e0035;
        /**  Africa/Windhoek 
         */
        public static final int joda_time_android_tzdata_africa_windhoek = 0x7f0e0036;
        /**  America/Adak 
         */
        public static final int joda_time_android_tzdata_america_adak = 0x7f0e0037;
        /**  America/Anchorage 
         */
        public static final int joda_time_android_tzdata_america_anchorage = 0x7f0e0038;
        /**  America/Anguilla 
         */
        public static final int joda_time_android_tzdata_america_anguilla = 0x7f0e0039;
        /**  America/Antigua 
         */
        public static final int joda_time_android_tzdata_america_antigua = 0x7f0e003a;
        /**  America/Araguaina 
         */
        public static final int joda_time_android_tzdata_america_araguaina = 0x7f0e003b;
        /**  America/Argentina/Buenos_Aires 
         */
        public static final int joda_time_android_tzdata_america_argentina_buenos_aires = 0x7f0e003c;
        /**  America/Argentina/Catamarca 
         */
        public static final int joda_time_android_tzdata_america_argentina_catamarca = 0x7f0e003d;
        /**  America/Argentina/ComodRivadavia 
         */
        public static final int joda_time_android_tzdata_america_argentina_comodrivadavia = 0x7f0e003e;
        /**  America/Argentina/Cordoba 
         */
        public static final int joda_time_android_tzdata_america_argentina_cordoba = 0x7f0e003f;
        /**  America/Argentina/Jujuy 
         */
        public static final int joda_time_android_tzdata_america_argentina_jujuy = 0x7f0e0040;
        /**  America/Argentina/La_Rioja 
         */
        public static final int joda_time_android_tzdata_america_argentina_la_rioja = 0x7f0e0041;
        /**  America/Argentina/Mendoza 
         */
        public static final int joda_time_android_tzdata_america_argentina_mendoza = 0x7f0e0042;
        /**  America/Argentina/Rio_Gallegos 
         */
        public static final int joda_time_android_tzdata_america_argentina_rio_gallegos = 0x7f0e0043;
        /**  America/Argentina/Salta 
         */
        public static final int joda_time_android_tzdata_america_argentina_salta = 0x7f0e0044;
        /**  America/Argentina/San_Juan 
         */
        public static final int joda_time_android_tzdata_america_argentina_san_juan = 0x7f0e0045;
        /**  America/Argentina/San_Luis 
         */
        public static final int joda_time_android_tzdata_america_argentina_san_luis = 0x7f0e0046;
        /**  America/Argentina/Tucuman 
         */
        public static final int joda_time_android_tzdata_america_argentina_tucuman = 0x7f0e0047;
        /**  America/Argentina/Ushuaia 
         */
        public static final int joda_time_android_tzdata_america_argentina_ushuaia = 0x7f0e0048;
        /**  America/Aruba 
         */
        public static final int joda_time_android_tzdata_america_aruba = 0x7f0e0049;
        /**  America/Asuncion 
         */
        public static final int joda_time_android_tzdata_america_asuncion = 0x7f0e004a;
        /**  America/Atikokan 
         */
        public static final int joda_time_android_tzdata_america_atikokan = 0x7f0e004b;
        /**  America/Bahia 
         */
        public static final int joda_time_android_tzdata_america_bahia = 0x7f0e004c;
        /**  America/Bahia_Banderas 
         */
        public static final int joda_time_android_tzdata_america_bahia_banderas = 0x7f0e004d;
        /**  America/Barbados 
         */
        public static final int joda_time_android_tzdata_america_barbados = 0x7f0e004e;
        /**  America/Belem 
         */
        public static final int joda_time_android_tzdata_america_belem = 0x7f0e004f;
        /**  America/Belize 
         */
        public static final int joda_time_android_tzdata_america_belize = 0x7f0e0050;
        /**  America/Blanc-Sablon 
         */
        public static final int joda_time_android_tzdata_america_blanc_sablon = 0x7f0e0051;
        /**  America/Boa_Vista 
         */
        public static final int joda_time_android_tzdata_america_boa_vista = 0x7f0e0052;
        /**  America/Bogota 
         */
        public static final int joda_time_android_tzdata_america_bogota = 0x7f0e0053;
        /**  America/Boise 
         */
        public static final int joda_time_android_tzdata_america_boise = 0x7f0e0054;
        /**  America/Cambridge_Bay 
         */
        public static final int joda_time_android_tzdata_america_cambridge_bay = 0x7f0e0055;
        /**  America/Campo_Grande 
         */
        public static final int joda_time_android_tzdata_america_campo_grande = 0x7f0e0056;
        /**  America/Cancun 
         */
        public static final int joda_time_android_tzdata_america_cancun = 0x7f0e0057;
        /**  America/Caracas 
         */
        public static final int joda_time_android_tzdata_america_caracas = 0x7f0e0058;
        /**  America/Cayenne 
         */
        public static final int joda_time_android_tzdata_america_cayenne = 0x7f0e0059;
        /**  America/Cayman 
         */
        public static final int joda_time_android_tzdata_america_cayman = 0x7f0e005a;
        /**  America/Chicago 
         */
        public static final int joda_time_android_tzdata_america_chicago = 0x7f0e005b;
        /**  America/Chihuahua 
         */
        public static final int joda_time_android_tzdata_america_chihuahua = 0x7f0e005c;
        /**  America/Coral_Harbour 
         */
        public static final int joda_time_android_tzdata_america_coral_harbour = 0x7f0e005d;
        /**  America/Costa_Rica 
         */
        public static final int joda_time_android_tzdata_america_costa_rica = 0x7f0e005e;
        /**  America/Creston 
         */
        public static final int joda_time_android_tzdata_america_creston = 0x7f0e005f;
        /**  America/Cuiaba 
         */
        public static final int joda_time_android_tzdata_america_cuiaba = 0x7f0e0060;
        /**  America/Curacao 
         */
        public static final int joda_time_android_tzdata_america_curacao = 0x7f0e0061;
        /**  America/Danmarkshavn 
         */
        public static final int joda_time_android_tzdata_america_danmarkshavn = 0x7f0e0062;
        /**  America/Dawson 
         */
        public static final int joda_time_android_tzdata_america_dawson = 0x7f0e0063;
        /**  America/Dawson_Creek 
         */
        public static final int joda_time_android_tzdata_america_dawson_creek = 0x7f0e0064;
        /**  America/Denver 
         */
        public static final int joda_time_android_tzdata_america_denver = 0x7f0e0065;
        /**  America/Detroit 
         */
        public static final int joda_time_android_tzdata_america_detroit = 0x7f0e0066;
        /**  America/Dominica 
         */
        public static final int joda_time_android_tzdata_america_dominica = 0x7f0e0067;
        /**  America/Edmonton 
         */
        public static final int joda_time_android_tzdata_america_edmonton = 0x7f0e0068;
        /**  America/Eirunepe 
         */
        public static final int joda_time_android_tzdata_america_eirunepe = 0x7f0e0069;
        /**  America/El_Salvador 
         */
        public static final int joda_time_android_tzdata_america_el_salvador = 0x7f0e006a;
        /**  America/Ensenada 
         */
        public static final int joda_time_android_tzdata_america_ensenada = 0x7f0e006b;
        /**  America/Fortaleza 
         */
        public static final int joda_time_android_tzdata_america_fortaleza = 0x7f0e006c;
        /**  America/Glace_Bay 
         */
        public static final int joda_time_android_tzdata_america_glace_bay = 0x7f0e006d;
        /**  America/Godthab 
         */
        public static final int joda_time_android_tzdata_america_godthab = 0x7f0e006e;
        /**  America/Goose_Bay 
         */
        public static final int joda_time_android_tzdata_america_goose_bay = 0x7f0e006f;
        /**  America/Grand_Turk 
         */
        public static final int joda_time_android_tzdata_america_grand_turk = 0x7f0e0070;
        /**  America/Grenada 
         */
        public static final int joda_time_android_tzdata_america_grenada = 0x7f0e0071;
        /**  America/Guadeloupe 
         */
        public static final int joda_time_android_tzdata_america_guadeloupe = 0x7f0e0072;
        /**  America/Guatemala 
         */
        public static final int joda_time_android_tzdata_america_guatemala = 0x7f0e0073;
        /**  America/Guayaquil 
         */
        public static final int joda_time_android_tzdata_america_guayaquil = 0x7f0e0074;
        /**  America/Guyana 
         */
        public static final int joda_time_android_tzdata_america_guyana = 0x7f0e0075;
        /**  America/Halifax 
         */
        public static final int joda_time_android_tzdata_america_halifax = 0x7f0e0076;
        /**  America/Havana 
         */
        public static final int joda_time_android_tzdata_america_havana = 0x7f0e0077;
        /**  America/Hermosillo 
         */
        public static final int joda_time_android_tzdata_america_hermosillo = 0x7f0e0078;
        /**  America/Indiana/Indianapolis 
         */
        public static final int joda_time_android_tzdata_america_indiana_indianapolis = 0x7f0e0079;
        /**  America/Indiana/Knox 
         */
        public static final int joda_time_android_tzdata_america_indiana_knox = 0x7f0e007a;
        /**  America/Indiana/Marengo 
         */
        public static final int joda_time_android_tzdata_america_indiana_marengo = 0x7f0e007b;
        /**  America/Indiana/Petersburg 
         */
        public static final int joda_time_android_tzdata_america_indiana_petersburg = 0x7f0e007c;
        /**  America/Indiana/Tell_City 
         */
        public static final int joda_time_android_tzdata_america_indiana_tell_city = 0x7f0e007d;
        /**  America/Indiana/Vevay 
         */
        public static final int joda_time_android_tzdata_america_indiana_vevay = 0x7f0e007e;
        /**  America/Indiana/Vincennes 
         */
        public static final int joda_time_android_tzdata_america_indiana_vincennes = 0x7f0e007f;
        /**  America/Indiana/Winamac 
         */
        public static final int joda_time_android_tzdata_america_indiana_winamac = 0x7f0e0080;
        /**  America/Inuvik 
         */
        public static final int joda_time_android_tzdata_america_inuvik = 0x7f0e0081;
        /**  America/Iqaluit 
         */
        public static final int joda_time_android_tzdata_america_iqaluit = 0x7f0e0082;
        /**  America/Jamaica 
         */
        public static final int joda_time_android_tzdata_america_jamaica = 0x7f0e0083;
        /**  America/Juneau 
         */
        public static final int joda_time_android_tzdata_america_juneau = 0x7f0e0084;
        /**  America/Kentucky/Louisville 
         */
        public static final int joda_time_android_tzdata_america_kentucky_louisville = 0x7f0e0085;
        /**  America/Kentucky/Monticello 
         */
        public static final int joda_time_android_tzdata_america_kentucky_monticello = 0x7f0e0086;
        /**  America/Kralendijk 
         */
        public static final int joda_time_android_tzdata_america_kralendijk = 0x7f0e0087;
        /**  America/La_Paz 
         */
        public static final int joda_time_android_tzdata_america_la_paz = 0x7f0e0088;
        /**  America/Lima 
         */
        public static final int joda_time_android_tzdata_america_lima = 0x7f0e0089;
        /**  America/Los_Angeles 
         */
        public static final int joda_time_android_tzdata_america_los_angeles = 0x7f0e008a;
        /**  America/Lower_Princes 
         */
        public static final int joda_time_android_tzdata_america_lower_princes = 0x7f0e008b;
        /**  America/Maceio 
         */
        public static final int joda_time_android_tzdata_america_maceio = 0x7f0e008c;
        /**  America/Managua 
         */
        public static final int joda_time_android_tzdata_america_managua = 0x7f0e008d;
        /**  America/Manaus 
         */
        public static final int joda_time_android_tzdata_america_manaus = 0x7f0e008e;
        /**  America/Marigot 
         */
        public static final int joda_time_android_tzdata_america_marigot = 0x7f0e008f;
        /**  America/Martinique 
         */
        public static final int joda_time_android_tzdata_america_martinique = 0x7f0e0090;
        /**  America/Matamoros 
         */
        public static final int joda_time_android_tzdata_america_matamoros = 0x7f0e0091;
        /**  America/Mazatlan 
         */
        public static final int joda_time_android_tzdata_america_mazatlan = 0x7f0e0092;
        /**  America/Menominee 
         */
        public static final int joda_time_android_tzdata_america_menominee = 0x7f0e0093;
        /**  America/Merida 
         */
        public static final int joda_time_android_tzdata_america_merida = 0x7f0e0094;
        /**  America/Metlakatla 
         */
        public static final int joda_time_android_tzdata_america_metlakatla = 0x7f0e0095;
        /**  America/Mexico_City 
         */
        public static final int joda_time_android_tzdata_america_mexico_city = 0x7f0e0096;
        /**  America/Miquelon 
         */
        public static final int joda_time_android_tzdata_america_miquelon = 0x7f0e0097;
        /**  America/Moncton 
         */
        public static final int joda_time_android_tzdata_america_moncton = 0x7f0e0098;
        /**  America/Monterrey 
         */
        public static final int joda_time_android_tzdata_america_monterrey = 0x7f0e0099;
        /**  America/Montevideo 
         */
        public static final int joda_time_android_tzdata_america_montevideo = 0x7f0e009a;
        /**  America/Montreal 
         */
        public static final int joda_time_android_tzdata_america_montreal = 0x7f0e009b;
        /**  America/Montserrat 
         */
        public static final int joda_time_android_tzdata_america_montserrat = 0x7f0e009c;
        /**  America/Nassau 
         */
        public static final int joda_time_android_tzdata_america_nassau = 0x7f0e009d;
        /**  America/New_York 
         */
        public static final int joda_time_android_tzdata_america_new_york = 0x7f0e009e;
        /**  America/Nipigon 
         */
        public static final int joda_time_android_tzdata_america_nipigon = 0x7f0e009f;
        /**  America/Nome 
         */
        public static final int joda_time_android_tzdata_america_nome = 0x7f0e00a0;
        /**  America/Noronha 
         */
        public static final int joda_time_android_tzdata_america_noronha = 0x7f0e00a1;
        /**  America/North_Dakota/Beulah 
         */
        public static final int joda_time_android_tzdata_america_north_dakota_beulah = 0x7f0e00a2;
        /**  America/North_Dakota/Center 
         */
        public static final int joda_time_android_tzdata_america_north_dakota_center = 0x7f0e00a3;
        /**  America/North_Dakota/New_Salem 
         */
        public static final int joda_time_android_tzdata_america_north_dakota_new_salem = 0x7f0e00a4;
        /**  America/Ojinaga 
         */
        public static final int joda_time_android_tzdata_america_ojinaga = 0x7f0e00a5;
        /**  America/Panama 
         */
        public static final int joda_time_android_tzdata_america_panama = 0x7f0e00a6;
        /**  America/Pangnirtung 
         */
        public static final int joda_time_android_tzdata_america_pangnirtung = 0x7f0e00a7;
        /**  America/Paramaribo 
         */
        public static final int joda_time_android_tzdata_america_paramaribo = 0x7f0e00a8;
        /**  America/Phoenix 
         */
        public static final int joda_time_android_tzdata_america_phoenix = 0x7f0e00a9;
        /**  America/Port-au-Prince 
         */
        public static final int joda_time_android_tzdata_america_port_au_prince = 0x7f0e00aa;
        /**  America/Port_of_Spain 
         */
        public static final int joda_time_android_tzdata_america_port_of_spain = 0x7f0e00ab;
        /**  America/Porto_Velho 
         */
        public static final int joda_time_android_tzdata_america_porto_velho = 0x7f0e00ac;
        /**  America/Puerto_Rico 
         */
        public static final int joda_time_android_tzdata_america_puerto_rico = 0x7f0e00ad;
        /**  America/Rainy_River 
         */
        public static final int joda_time_android_tzdata_america_rainy_river = 0x7f0e00ae;
        /**  America/Rankin_Inlet 
         */
        public static final int joda_time_android_tzdata_america_rankin_inlet = 0x7f0e00af;
        /**  America/Recife 
         */
        public static final int joda_time_android_tzdata_america_recife = 0x7f0e00b0;
        /**  America/Regina 
         */
        public static final int joda_time_android_tzdata_america_regina = 0x7f0e00b1;
        /**  America/Resolute 
         */
        public static final int joda_time_android_tzdata_america_resolute = 0x7f0e00b2;
        /**  America/Rio_Branco 
         */
        public static final int joda_time_android_tzdata_america_rio_branco = 0x7f0e00b3;
        /**  America/Rosario 
         */
        public static final int joda_time_android_tzdata_america_rosario = 0x7f0e00b4;
        /**  America/Santa_Isabel 
         */
        public static final int joda_time_android_tzdata_america_santa_isabel = 0x7f0e00b5;
        /**  America/Santarem 
         */
        public static final int joda_time_android_tzdata_america_santarem = 0x7f0e00b6;
        /**  America/Santiago 
         */
        public static final int joda_time_android_tzdata_america_santiago = 0x7f0e00b7;
        /**  America/Santo_Domingo 
         */
        public static final int joda_time_android_tzdata_america_santo_domingo = 0x7f0e00b8;
        /**  America/Sao_Paulo 
         */
        public static final int joda_time_android_tzdata_america_sao_paulo = 0x7f0e00b9;
        /**  America/Scoresbysund 
         */
        public static final int joda_time_android_tzdata_america_scoresbysund = 0x7f0e00ba;
        /**  America/Sitka 
         */
        public static final int joda_time_android_tzdata_america_sitka = 0x7f0e00bb;
        /**  America/St_Barthelemy 
         */
        public static final int joda_time_android_tzdata_america_st_barthelemy = 0x7f0e00bc;
        /**  America/St_Johns 
         */
        public static final int joda_time_android_tzdata_america_st_johns = 0x7f0e00bd;
        /**  America/St_Kitts 
         */
        public static final int joda_time_android_tzdata_america_st_kitts = 0x7f0e00be;
        /**  America/St_Lucia 
         */
        public static final int joda_time_android_tzdata_america_st_lucia = 0x7f0e00bf;
        /**  America/St_Thomas 
         */
        public static final int joda_time_android_tzdata_america_st_thomas = 0x7f0e00c0;
        /**  America/St_Vincent 
         */
        public static final int joda_time_android_tzdata_america_st_vincent = 0x7f0e00c1;
        /**  America/Swift_Current 
         */
        public static final int joda_time_android_tzdata_america_swift_current = 0x7f0e00c2;
        /**  America/Tegucigalpa 
         */
        public static final int joda_time_android_tzdata_america_tegucigalpa = 0x7f0e00c3;
        /**  America/Thule 
         */
        public static final int joda_time_android_tzdata_america_thule = 0x7f0e00c4;
        /**  America/Thunder_Bay 
         */
        public static final int joda_time_android_tzdata_america_thunder_bay = 0x7f0e00c5;
        /**  America/Tijuana 
         */
        public static final int joda_time_android_tzdata_america_tijuana = 0x7f0e00c6;
        /**  America/Toronto 
         */
        public static final int joda_time_android_tzdata_america_toronto = 0x7f0e00c7;
        /**  America/Tortola 
         */
        public static final int joda_time_android_tzdata_america_tortola = 0x7f0e00c8;
        /**  America/Vancouver 
         */
        public static final int joda_time_android_tzdata_america_vancouver = 0x7f0e00c9;
        /**  America/Whitehorse 
         */
        public static final int joda_time_android_tzdata_america_whitehorse = 0x7f0e00ca;
        /**  America/Winnipeg 
         */
        public static final int joda_time_android_tzdata_america_winnipeg = 0x7f0e00cb;
        /**  America/Yakutat 
         */
        public static final int joda_time_android_tzdata_america_yakutat = 0x7f0e00cc;
        /**  America/Yellowknife 
         */
        public static final int joda_time_android_tzdata_america_yellowknife = 0x7f0e00cd;
        /**  Antarctica/Casey 
         */
        public static final int joda_time_android_tzdata_antarctica_casey = 0x7f0e00ce;
        /**  Antarctica/Davis 
         */
        public static final int joda_time_android_tzdata_antarctica_davis = 0x7f0e00cf;
        /**  Antarctica/DumontDUrville 
         */
        public static final int joda_time_android_tzdata_antarctica_dumontdurville = 0x7f0e00d0;
        /**  Antarctica/Macquarie 
         */
        public static final int joda_time_android_tzdata_antarctica_macquarie = 0x7f0e00d1;
        /**  Antarctica/Mawson 
         */
        public static final int joda_time_android_tzdata_antarctica_mawson = 0x7f0e00d2;
        /**  Antarctica/McMurdo 
         */
        public static final int joda_time_android_tzdata_antarctica_mcmurdo = 0x7f0e00d3;
        /**  Antarctica/Palmer 
         */
        public static final int joda_time_android_tzdata_antarctica_palmer = 0x7f0e00d4;
        /**  Antarctica/Rothera 
         */
        public static final int joda_time_android_tzdata_antarctica_rothera = 0x7f0e00d5;
        /**  Antarctica/South_Pole 
         */
        public static final int joda_time_android_tzdata_antarctica_south_pole = 0x7f0e00d6;
        /**  Antarctica/Syowa 
         */
        public static final int joda_time_android_tzdata_antarctica_syowa = 0x7f0e00d7;
        /**  Antarctica/Troll 
         */
        public static final int joda_time_android_tzdata_antarctica_troll = 0x7f0e00d8;
        /**  Antarctica/Vostok 
         */
        public static final int joda_time_android_tzdata_antarctica_vostok = 0x7f0e00d9;
        /**  Asia/Aden 
         */
        public static final int joda_time_android_tzdata_asia_aden = 0x7f0e00da;
        /**  Asia/Almaty 
         */
        public static final int joda_time_android_tzdata_asia_almaty = 0x7f0e00db;
        /**  Asia/Amman 
         */
        public static final int joda_time_android_tzdata_asia_amman = 0x7f0e00dc;
        /**  Asia/Anadyr 
         */
        public static final int joda_time_android_tzdata_asia_anadyr = 0x7f0e00dd;
        /**  Asia/Aqtau 
         */
        public static final int joda_time_android_tzdata_asia_aqtau = 0x7f0e00de;
        /**  Asia/Aqtobe 
         */
        public static final int joda_time_android_tzdata_asia_aqtobe = 0x7f0e00df;
        /**  Asia/Ashgabat 
         */
        public static final int joda_time_android_tzdata_asia_ashgabat = 0x7f0e00e0;
        /**  Asia/Baghdad 
         */
        public static final int joda_time_android_tzdata_asia_baghdad = 0x7f0e00e1;
        /**  Asia/Bahrain 
         */
        public static final int joda_time_android_tzdata_asia_bahrain = 0x7f0e00e2;
        /**  Asia/Baku 
         */
        public static final int joda_time_android_tzdata_asia_baku = 0x7f0e00e3;
        /**  Asia/Bangkok 
         */
        public static final int joda_time_android_tzdata_asia_bangkok = 0x7f0e00e4;
        /**  Asia/Beirut 
         */
        public static final int joda_time_android_tzdata_asia_beirut = 0x7f0e00e5;
        /**  Asia/Bishkek 
         */
        public static final int joda_time_android_tzdata_asia_bishkek = 0x7f0e00e6;
        /**  Asia/Brunei 
         */
        public static final int joda_time_android_tzdata_asia_brunei = 0x7f0e00e7;
        /**  Asia/Chita 
         */
        public static final int joda_time_android_tzdata_asia_chita = 0x7f0e00e8;
        /**  Asia/Choibalsan 
         */
        public static final int joda_time_android_tzdata_asia_choibalsan = 0x7f0e00e9;
        /**  Asia/Chongqing 
         */
        public static final int joda_time_android_tzdata_asia_chongqing = 0x7f0e00ea;
        /**  Asia/Chungking 
         */
        public static final int joda_time_android_tzdata_asia_chungking = 0x7f0e00eb;
        /**  Asia/Colombo 
         */
        public static final int joda_time_android_tzdata_asia_colombo = 0x7f0e00ec;
        /**  Asia/Damascus 
         */
        public static final int joda_time_android_tzdata_asia_damascus = 0x7f0e00ed;
        /**  Asia/Dhaka 
         */
        public static final int joda_time_android_tzdata_asia_dhaka = 0x7f0e00ee;
        /**  Asia/Dili 
         */
        public static final int joda_time_android_tzdata_asia_dili = 0x7f0e00ef;
        /**  Asia/Dubai 
         */
        public static final int joda_time_android_tzdata_asia_dubai = 0x7f0e00f0;
        /**  Asia/Dushanbe 
         */
        public static final int joda_time_android_tzdata_asia_dushanbe = 0x7f0e00f1;
        /**  Asia/Gaza 
         */
        public static final int joda_time_android_tzdata_asia_gaza = 0x7f0e00f2;
        /**  Asia/Hanoi 
         */
        public static final int joda_time_android_tzdata_asia_hanoi = 0x7f0e00f3;
        /**  Asia/Harbin 
         */
        public static final int joda_time_android_tzdata_asia_harbin = 0x7f0e00f4;
        /**  Asia/Hebron 
         */
        public static final int joda_time_android_tzdata_asia_hebron = 0x7f0e00f5;
        /**  Asia/Ho_Chi_Minh 
         */
        public static final int joda_time_android_tzdata_asia_ho_chi_minh = 0x7f0e00f6;
        /**  Asia/Hong_Kong 
         */
        public static final int joda_time_android_tzdata_asia_hong_kong = 0x7f0e00f7;
        /**  Asia/Hovd 
         */
        public static final int joda_time_android_tzdata_asia_hovd = 0x7f0e00f8;
        /**  Asia/Irkutsk 
         */
        public static final int joda_time_android_tzdata_asia_irkutsk = 0x7f0e00f9;
        /**  Asia/Istanbul 
         */
        public static final int joda_time_android_tzdata_asia_istanbul = 0x7f0e00fa;
        /**  Asia/Jakarta 
         */
        public static final int joda_time_android_tzdata_asia_jakarta = 0x7f0e00fb;
        /**  Asia/Jayapura 
         */
        public static final int joda_time_android_tzdata_asia_jayapura = 0x7f0e00fc;
        /**  Asia/Jerusalem 
         */
        public static final int joda_time_android_tzdata_asia_jerusalem = 0x7f0e00fd;
        /**  Asia/Kabul 
         */
        public static final int joda_time_android_tzdata_asia_kabul = 0x7f0e00fe;
        /**  Asia/Kamchatka 
         */
        public static final int joda_time_android_tzdata_asia_kamchatka = 0x7f0e00ff;
        /**  Asia/Karachi 
         */
        public static final int joda_time_android_tzdata_asia_karachi = 0x7f0e0100;
        /**  Asia/Kashgar 
         */
        public static final int joda_time_android_tzdata_asia_kashgar = 0x7f0e0101;
        /**  Asia/Kathmandu 
         */
        public static final int joda_time_android_tzdata_asia_kathmandu = 0x7f0e0102;
        /**  Asia/Khandyga 
         */
        public static final int joda_time_android_tzdata_asia_khandyga = 0x7f0e0103;
        /**  Asia/Kolkata 
         */
        public static final int joda_time_android_tzdata_asia_kolkata = 0x7f0e0104;
        /**  Asia/Krasnoyarsk 
         */
        public static final int joda_time_android_tzdata_asia_krasnoyarsk = 0x7f0e0105;
        /**  Asia/Kuala_Lumpur 
         */
        public static final int joda_time_android_tzdata_asia_kuala_lumpur = 0x7f0e0106;
        /**  Asia/Kuching 
         */
        public static final int joda_time_android_tzdata_asia_kuching = 0x7f0e0107;
        /**  Asia/Kuwait 
         */
        public static final int joda_time_android_tzdata_asia_kuwait = 0x7f0e0108;
        /**  Asia/Macau 
         */
        public static final int joda_time_android_tzdata_asia_macau = 0x7f0e0109;
        /**  Asia/Magadan 
         */
        public static final int joda_time_android_tzdata_asia_magadan = 0x7f0e010a;
        /**  Asia/Makassar 
         */
        public static final int joda_time_android_tzdata_asia_makassar = 0x7f0e010b;
        /**  Asia/Manila 
         */
        public static final int joda_time_android_tzdata_asia_manila = 0x7f0e010c;
        /**  Asia/Muscat 
         */
        public static final int joda_time_android_tzdata_asia_muscat = 0x7f0e010d;
        /**  Asia/Nicosia 
         */
        public static final int joda_time_android_tzdata_asia_nicosia = 0x7f0e010e;
        /**  Asia/Novokuznetsk 
         */
        public static final int joda_time_android_tzdata_asia_novokuznetsk = 0x7f0e010f;
        /**  Asia/Novosibirsk 
         */
        public static final int joda_time_android_tzdata_asia_novosibirsk = 0x7f0e0110;
        /**  Asia/Omsk 
         */
        public static final int joda_time_android_tzdata_asia_omsk = 0x7f0e0111;
        /**  Asia/Oral 
         */
        public static final int joda_time_android_tzdata_asia_oral = 0x7f0e0112;
        /**  Asia/Phnom_Penh 
         */
        public static final int joda_time_android_tzdata_asia_phnom_penh = 0x7f0e0113;
        /**  Asia/Pontianak 
         */
        public static final int joda_time_android_tzdata_asia_pontianak = 0x7f0e0114;
        /**  Asia/Pyongyang 
         */
        public static final int joda_time_android_tzdata_asia_pyongyang = 0x7f0e0115;
        /**  Asia/Qatar 
         */
        public static final int joda_time_android_tzdata_asia_qatar = 0x7f0e0116;
        /**  Asia/Qyzylorda 
         */
        public static final int joda_time_android_tzdata_asia_qyzylorda = 0x7f0e0117;
        /**  Asia/Rangoon 
         */
        public static final int joda_time_android_tzdata_asia_rangoon = 0x7f0e0118;
        /**  Asia/Riyadh 
         */
        public static final int joda_time_android_tzdata_asia_riyadh = 0x7f0e0119;
        /**  Asia/Sakhalin 
         */
        public static final int joda_time_android_tzdata_asia_sakhalin = 0x7f0e011a;
        /**  Asia/Samarkand 
         */
        public static final int joda_time_android_tzdata_asia_samarkand = 0x7f0e011b;
        /**  Asia/Seoul 
         */
        public static final int joda_time_android_tzdata_asia_seoul = 0x7f0e011c;
        /**  Asia/Shanghai 
         */
        public static final int joda_time_android_tzdata_asia_shanghai = 0x7f0e011d;
        /**  Asia/Singapore 
         */
        public static final int joda_time_android_tzdata_asia_singapore = 0x7f0e011e;
        /**  Asia/Srednekolymsk 
         */
        public static final int joda_time_android_tzdata_asia_srednekolymsk = 0x7f0e011f;
        /**  Asia/Taipei 
         */
        public static final int joda_time_android_tzdata_asia_taipei = 0x7f0e0120;
        /**  Asia/Tashkent 
         */
        public static final int joda_time_android_tzdata_asia_tashkent = 0x7f0e0121;
        /**  Asia/Tbilisi 
         */
        public static final int joda_time_android_tzdata_asia_tbilisi = 0x7f0e0122;
        /**  Asia/Tehran 
         */
        public static final int joda_time_android_tzdata_asia_tehran = 0x7f0e0123;
        /**  Asia/Tel_Aviv 
         */
        public static final int joda_time_android_tzdata_asia_tel_aviv = 0x7f0e0124;
        /**  Asia/Thimphu 
         */
        public static final int joda_time_android_tzdata_asia_thimphu = 0x7f0e0125;
        /**  Asia/Tokyo 
         */
        public static final int joda_time_android_tzdata_asia_tokyo = 0x7f0e0126;
        /**  Asia/Ulaanbaatar 
         */
        public static final int joda_time_android_tzdata_asia_ulaanbaatar = 0x7f0e0127;
        /**  Asia/Urumqi 
         */
        public static final int joda_time_android_tzdata_asia_urumqi = 0x7f0e0128;
        /**  Asia/Ust-Nera 
         */
        public static final int joda_time_android_tzdata_asia_ust_nera = 0x7f0e0129;
        /**  Asia/Vientiane 
         */
        public static final int joda_time_android_tzdata_asia_vientiane = 0x7f0e012a;
        /**  Asia/Vladivostok 
         */
        public static final int joda_time_android_tzdata_asia_vladivostok = 0x7f0e012b;
        /**  Asia/Yakutsk 
         */
        public static final int joda_time_android_tzdata_asia_yakutsk = 0x7f0e012c;
        /**  Asia/Yekaterinburg 
         */
        public static final int joda_time_android_tzdata_asia_yekaterinburg = 0x7f0e012d;
        /**  Asia/Yerevan 
         */
        public static final int joda_time_android_tzdata_asia_yerevan = 0x7f0e012e;
        /**  Atlantic/Azores 
         */
        public static final int joda_time_android_tzdata_atlantic_azores = 0x7f0e012f;
        /**  Atlantic/Bermuda 
         */
        public static final int joda_time_android_tzdata_atlantic_bermuda = 0x7f0e0130;
        /**  Atlantic/Canary 
         */
        public static final int joda_time_android_tzdata_atlantic_canary = 0x7f0e0131;
        /**  Atlantic/Cape_Verde 
         */
        public static final int joda_time_android_tzdata_atlantic_cape_verde = 0x7f0e0132;
        /**  Atlantic/Faroe 
         */
        public static final int joda_time_android_tzdata_atlantic_faroe = 0x7f0e0133;
        /**  Atlantic/Jan_Mayen 
         */
        public static final int joda_time_android_tzdata_atlantic_jan_mayen = 0x7f0e0134;
        /**  Atlantic/Madeira 
         */
        public static final int joda_time_android_tzdata_atlantic_madeira = 0x7f0e0135;
        /**  Atlantic/Reykjavik 
         */
        public static final int joda_time_android_tzdata_atlantic_reykjavik = 0x7f0e0136;
        /**  Atlantic/South_Georgia 
         */
        public static final int joda_time_android_tzdata_atlantic_south_georgia = 0x7f0e0137;
        /**  Atlantic/St_Helena 
         */
        public static final int joda_time_android_tzdata_atlantic_st_helena = 0x7f0e0138;
        /**  Atlantic/Stanley 
         */
        public static final int joda_time_android_tzdata_atlantic_stanley = 0x7f0e0139;
        /**  Australia/Adelaide 
         */
        public static final int joda_time_android_tzdata_australia_adelaide = 0x7f0e013a;
        /**  Australia/Brisbane 
         */
        public static final int joda_time_android_tzdata_australia_brisbane = 0x7f0e013b;
        /**  Australia/Broken_Hill 
         */
        public static final int joda_time_android_tzdata_australia_broken_hill = 0x7f0e013c;
        /**  Australia/Currie 
         */
        public static final int joda_time_android_tzdata_australia_currie = 0x7f0e013d;
        /**  Australia/Darwin 
         */
        public static final int joda_time_android_tzdata_australia_darwin = 0x7f0e013e;
        /**  Australia/Eucla 
         */
        public static final int joda_time_android_tzdata_australia_eucla = 0x7f0e013f;
        /**  Australia/Hobart 
         */
        public static final int joda_time_android_tzdata_australia_hobart = 0x7f0e0140;
        /**  Australia/Lindeman 
         */
        public static final int joda_time_android_tzdata_australia_lindeman = 0x7f0e0141;
        /**  Australia/Lord_Howe 
         */
        public static final int joda_time_android_tzdata_australia_lord_howe = 0x7f0e0142;
        /**  Australia/Melbourne 
         */
        public static final int joda_time_android_tzdata_australia_melbourne = 0x7f0e0143;
        /**  Australia/Perth 
         */
        public static final int joda_time_android_tzdata_australia_perth = 0x7f0e0144;
        /**  Australia/Sydney 
         */
        public static final int joda_time_android_tzdata_australia_sydney = 0x7f0e0145;
        /**  CET 
         */
        public static final int joda_time_android_tzdata_cet = 0x7f0e0146;
        /**  CST6CDT 
         */
        public static final int joda_time_android_tzdata_cst6cdt = 0x7f0e0147;
        /**  EET 
         */
        public static final int joda_time_android_tzdata_eet = 0x7f0e0148;
        /**  EST 
         */
        public static final int joda_time_android_tzdata_est = 0x7f0e0149;
        /**  EST5EDT 
         */
        public static final int joda_time_android_tzdata_est5edt = 0x7f0e014a;
        /**  Etc/GMT 
         */
        public static final int joda_time_android_tzdata_etc_gmt = 0x7f0e014b;
        /**  Etc/GMT+1 
         */
        public static final int joda_time_android_tzdata_etc_gmt_1 = 0x7f0e014c;
        /**  Etc/GMT+10 
         */
        public static final int joda_time_android_tzdata_etc_gmt_10 = 0x7f0e014d;
        /**  Etc/GMT+11 
         */
        public static final int joda_time_android_tzdata_etc_gmt_11 = 0x7f0e014e;
        /**  Etc/GMT+12 
         */
        public static final int joda_time_android_tzdata_etc_gmt_12 = 0x7f0e014f;
        /**  Etc/GMT+13 
         */
        public static final int joda_time_android_tzdata_etc_gmt_13 = 0x7f0e0150;
        /**  Etc/GMT+14 
         */
        public static final int joda_time_android_tzdata_etc_gmt_14 = 0x7f0e0151;
        /**  Etc/GMT+2 
         */
        public static final int joda_time_android_tzdata_etc_gmt_2 = 0x7f0e0152;
        /**  Etc/GMT+3 
         */
        public static final int joda_time_android_tzdata_etc_gmt_3 = 0x7f0e0153;
        /**  Etc/GMT+4 
         */
        public static final int joda_time_android_tzdata_etc_gmt_4 = 0x7f0e0154;
        /**  Etc/GMT+5 
         */
        public static final int joda_time_android_tzdata_etc_gmt_5 = 0x7f0e0155;
        /**  Etc/GMT+6 
         */
        public static final int joda_time_android_tzdata_etc_gmt_6 = 0x7f0e0156;
        /**  Etc/GMT+7 
         */
        public static final int joda_time_android_tzdata_etc_gmt_7 = 0x7f0e0157;
        /**  Etc/GMT+8 
         */
        public static final int joda_time_android_tzdata_etc_gmt_8 = 0x7f0e0158;
        /**  Etc/GMT+9 
         */
        public static final int joda_time_android_tzdata_etc_gmt_9 = 0x7f0e0159;
        /**  Etc/GMT-1 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus1 = 0x7f0e015a;
        /**  Etc/GMT-10 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus10 = 0x7f0e015b;
        /**  Etc/GMT-11 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus11 = 0x7f0e015c;
        /**  Etc/GMT-12 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus12 = 0x7f0e015d;
        /**  Etc/GMT-2 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus2 = 0x7f0e015e;
        /**  Etc/GMT-3 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus3 = 0x7f0e015f;
        /**  Etc/GMT-4 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus4 = 0x7f0e0160;
        /**  Etc/GMT-5 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus5 = 0x7f0e0161;
        /**  Etc/GMT-6 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus6 = 0x7f0e0162;
        /**  Etc/GMT-7 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus7 = 0x7f0e0163;
        /**  Etc/GMT-8 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus8 = 0x7f0e0164;
        /**  Etc/GMT-9 
         */
        public static final int joda_time_android_tzdata_etc_gmtplus9 = 0x7f0e0165;
        /**  Etc/UCT 
         */
        public static final int joda_time_android_tzdata_etc_uct = 0x7f0e0166;
        /**  Etc/UTC 
         */
        public static final int joda_time_android_tzdata_etc_utc = 0x7f0e0167;
        /**  Europe/Amsterdam 
         */
        public static final int joda_time_android_tzdata_europe_amsterdam = 0x7f0e0168;
        /**  Europe/Andorra 
         */
        public static final int joda_time_android_tzdata_europe_andorra = 0x7f0e0169;
        /**  Europe/Athens 
         */
        public static final int joda_time_android_tzdata_europe_athens = 0x7f0e016a;
        /**  Europe/Belfast 
         */
        public static final int joda_time_android_tzdata_europe_belfast = 0x7f0e016b;
        /**  Europe/Belgrade 
         */
        public static final int joda_time_android_tzdata_europe_belgrade = 0x7f0e016c;
        /**  Europe/Berlin 
         */
        public static final int joda_time_android_tzdata_europe_berlin = 0x7f0e016d;
        /**  Europe/Bratislava 
         */
        public static final int joda_time_android_tzdata_europe_bratislava = 0x7f0e016e;
        /**  Europe/Brussels 
         */
        public static final int joda_time_android_tzdata_europe_brussels = 0x7f0e016f;
        /**  Europe/Bucharest 
         */
        public static final int joda_time_android_tzdata_europe_bucharest = 0x7f0e0170;
        /**  Europe/Budapest 
         */
        public static final int joda_time_android_tzdata_europe_budapest = 0x7f0e0171;
        /**  Europe/Busingen 
         */
        public static final int joda_time_android_tzdata_europe_busingen = 0x7f0e0172;
        /**  Europe/Chisinau 
         */
        public static final int joda_time_android_tzdata_europe_chisinau = 0x7f0e0173;
        /**  Europe/Copenhagen 
         */
        public static final int joda_time_android_tzdata_europe_copenhagen = 0x7f0e0174;
        /**  Europe/Dublin 
         */
        public static final int joda_time_android_tzdata_europe_dublin = 0x7f0e0175;
        /**  Europe/Gibraltar 
         */
        public static final int joda_time_android_tzdata_europe_gibraltar = 0x7f0e0176;
        /**  Europe/Guernsey 
         */
        public static final int joda_time_android_tzdata_europe_guernsey = 0x7f0e0177;
        /**  Europe/Helsinki 
         */
        public static final int joda_time_android_tzdata_europe_helsinki = 0x7f0e0178;
        /**  Europe/Isle_of_Man 
         */
        public static final int joda_time_android_tzdata_europe_isle_of_man = 0x7f0e0179;
        /**  Europe/Istanbul 
         */
        public static final int joda_time_android_tzdata_europe_istanbul = 0x7f0e017a;
        /**  Europe/Jersey 
         */
        public static final int joda_time_android_tzdata_europe_jersey = 0x7f0e017b;
        /**  Europe/Kaliningrad 
         */
        public static final int joda_time_android_tzdata_europe_kaliningrad = 0x7f0e017c;
        /**  Europe/Kiev 
         */
        public static final int joda_time_android_tzdata_europe_kiev = 0x7f0e017d;
        /**  Europe/Lisbon 
         */
        public static final int joda_time_android_tzdata_europe_lisbon = 0x7f0e017e;
        /**  Europe/Ljubljana 
         */
        public static final int joda_time_android_tzdata_europe_ljubljana = 0x7f0e017f;
        /**  Europe/London 
         */
        public static final int joda_time_android_tzdata_europe_london = 0x7f0e0180;
        /**  Europe/Luxembourg 
         */
        public static final int joda_time_android_tzdata_europe_luxembourg = 0x7f0e0181;
        /**  Europe/Madrid 
         */
        public static final int joda_time_android_tzdata_europe_madrid = 0x7f0e0182;
        /**  Europe/Malta 
         */
        public static final int joda_time_android_tzdata_europe_malta = 0x7f0e0183;
        /**  Europe/Mariehamn 
         */
        public static final int joda_time_android_tzdata_europe_mariehamn = 0x7f0e0184;
        /**  Europe/Minsk 
         */
        public static final int joda_time_android_tzdata_europe_minsk = 0x7f0e0185;
        /**  Europe/Monaco 
         */
        public static final int joda_time_android_tzdata_europe_monaco = 0x7f0e0186;
        /**  Europe/Moscow 
         */
        public static final int joda_time_android_tzdata_europe_moscow = 0x7f0e0187;
        /**  Europe/Nicosia 
         */
        public static final int joda_time_android_tzdata_europe_nicosia = 0x7f0e0188;
        /**  Europe/Oslo 
         */
        public static final int joda_time_android_tzdata_europe_oslo = 0x7f0e0189;
        /**  Europe/Paris 
         */
        public static final int joda_time_android_tzdata_europe_paris = 0x7f0e018a;
        /**  Europe/Podgorica 
         */
        public static final int joda_time_android_tzdata_europe_podgorica = 0x7f0e018b;
        /**  Europe/Prague 
         */
        public static final int joda_time_android_tzdata_europe_prague = 0x7f0e018c;
        /**  Europe/Riga 
         */
        public static final int joda_time_android_tzdata_europe_riga = 0x7f0e018d;
        /**  Europe/Rome 
         */
        public static final int joda_time_android_tzdata_europe_rome = 0x7f0e018e;
        /**  Europe/Samara 
         */
        public static final int joda_time_android_tzdata_europe_samara = 0x7f0e018f;
        /**  Europe/San_Marino 
         */
        public static final int joda_time_android_tzdata_europe_san_marino = 0x7f0e0190;
        /**  Europe/Sarajevo 
         */
        public static final int joda_time_android_tzdata_europe_sarajevo = 0x7f0e0191;
        /**  Europe/Simferopol 
         */
        public static final int joda_time_android_tzdata_europe_simferopol = 0x7f0e0192;
        /**  Europe/Skopje 
         */
        public static final int joda_time_android_tzdata_europe_skopje = 0x7f0e0193;
        /**  Europe/Sofia 
         */
        public static final int joda_time_android_tzdata_europe_sofia = 0x7f0e0194;
        /**  Europe/Stockholm 
         */
        public static final int joda_time_android_tzdata_europe_stockholm = 0x7f0e0195;
        /**  Europe/Tallinn 
         */
        public static final int joda_time_android_tzdata_europe_tallinn = 0x7f0e0196;
        /**  Europe/Tirane 
         */
        public static final int joda_time_android_tzdata_europe_tirane = 0x7f0e0197;
        /**  Europe/Tiraspol 
         */
        public static final int joda_time_android_tzdata_europe_tiraspol = 0x7f0e0198;
        /**  Europe/Uzhgorod 
         */
        public static final int joda_time_android_tzdata_europe_uzhgorod = 0x7f0e0199;
        /**  Europe/Vaduz 
         */
        public static final int joda_time_android_tzdata_europe_vaduz = 0x7f0e019a;
        /**  Europe/Vatican 
         */
        public static final int joda_time_android_tzdata_europe_vatican = 0x7f0e019b;
        /**  Europe/Vienna 
         */
        public static final int joda_time_android_tzdata_europe_vienna = 0x7f0e019c;
        /**  Europe/Vilnius 
         */
        public static final int joda_time_android_tzdata_europe_vilnius = 0x7f0e019d;
        /**  Europe/Volgograd 
         */
        public static final int joda_time_android_tzdata_europe_volgograd = 0x7f0e019e;
        /**  Europe/Warsaw 
         */
        public static final int joda_time_android_tzdata_europe_warsaw = 0x7f0e019f;
        /**  Europe/Zagreb 
         */
        public static final int joda_time_android_tzdata_europe_zagreb = 0x7f0e01a0;
        /**  Europe/Zaporozhye 
         */
        public static final int joda_time_android_tzdata_europe_zaporozhye = 0x7f0e01a1;
        /**  Europe/Zurich 
         */
        public static final int joda_time_android_tzdata_europe_zurich = 0x7f0e01a2;
        /**  HST 
         */
        public static final int joda_time_android_tzdata_hst = 0x7f0e01a3;
        /**  Indian/Antananarivo 
         */
        public static final int joda_time_android_tzdata_indian_antananarivo = 0x7f0e01a4;
        /**  Indian/Chagos 
         */
        public static final int joda_time_android_tzdata_indian_chagos = 0x7f0e01a5;
        /**  Indian/Christmas 
         */
        public static final int joda_time_android_tzdata_indian_christmas = 0x7f0e01a6;
        /**  Indian/Cocos 
         */
        public static final int joda_time_android_tzdata_indian_cocos = 0x7f0e01a7;
        /**  Indian/Comoro 
         */
        public static final int joda_time_android_tzdata_indian_comoro = 0x7f0e01a8;
        /**  Indian/Kerguelen 
         */
        public static final int joda_time_android_tzdata_indian_kerguelen = 0x7f0e01a9;
        /**  Indian/Mahe 
         */
        public static final int joda_time_android_tzdata_indian_mahe = 0x7f0e01aa;
        /**  Indian/Maldives 
         */
        public static final int joda_time_android_tzdata_indian_maldives = 0x7f0e01ab;
        /**  Indian/Mauritius 
         */
        public static final int joda_time_android_tzdata_indian_mauritius = 0x7f0e01ac;
        /**  Indian/Mayotte 
         */
        public static final int joda_time_android_tzdata_indian_mayotte = 0x7f0e01ad;
        /**  Indian/Reunion 
         */
        public static final int joda_time_android_tzdata_indian_reunion = 0x7f0e01ae;
        /**  MET 
         */
        public static final int joda_time_android_tzdata_met = 0x7f0e01af;
        /**  MST 
         */
        public static final int joda_time_android_tzdata_mst = 0x7f0e01b0;
        /**  MST7MDT 
         */
        public static final int joda_time_android_tzdata_mst7mdt = 0x7f0e01b1;
        /**  Pacific/Apia 
         */
        public static final int joda_time_android_tzdata_pacific_apia = 0x7f0e01b2;
        /**  Pacific/Auckland 
         */
        public static final int joda_time_android_tzdata_pacific_auckland = 0x7f0e01b3;
        /**  Pacific/Bougainville 
         */
        public static final int joda_time_android_tzdata_pacific_bougainville = 0x7f0e01b4;
        /**  Pacific/Chatham 
         */
        public static final int joda_time_android_tzdata_pacific_chatham = 0x7f0e01b5;
        /**  Pacific/Chuuk 
         */
        public static final int joda_time_android_tzdata_pacific_chuuk = 0x7f0e01b6;
        /**  Pacific/Easter 
         */
        public static final int joda_time_android_tzdata_pacific_easter = 0x7f0e01b7;
        /**  Pacific/Efate 
         */
        public static final int joda_time_android_tzdata_pacific_efate = 0x7f0e01b8;
        /**  Pacific/Enderbury 
         */
        public static final int joda_time_android_tzdata_pacific_enderbury = 0x7f0e01b9;
        /**  Pacific/Fakaofo 
         */
        public static final int joda_time_android_tzdata_pacific_fakaofo = 0x7f0e01ba;
        /**  Pacific/Fiji 
         */
        public static final int joda_time_android_tzdata_pacific_fiji = 0x7f0e01bb;
        /**  Pacific/Funafuti 
         */
        public static final int joda_time_android_tzdata_pacific_funafuti = 0x7f0e01bc;
        /**  Pacific/Galapagos 
         */
        public static final int joda_time_android_tzdata_pacific_galapagos = 0x7f0e01bd;
        /**  Pacific/Gambier 
         */
        public static final int joda_time_android_tzdata_pacific_gambier = 0x7f0e01be;
        /**  Pacific/Guadalcanal 
         */
        public static final int joda_time_android_tzdata_pacific_guadalcanal = 0x7f0e01bf;
        /**  Pacific/Guam 
         */
        public static final int joda_time_android_tzdata_pacific_guam = 0x7f0e01c0;
        /**  Pacific/Honolulu 
         */
        public static final int joda_time_android_tzdata_pacific_honolulu = 0x7f0e01c1;
        /**  Pacific/Johnston 
         */
        public static final int joda_time_android_tzdata_pacific_johnston = 0x7f0e01c2;
        /**  Pacific/Kiritimati 
         */
        public static final int joda_time_android_tzdata_pacific_kiritimati = 0x7f0e01c3;
        /**  Pacific/Kosrae 
         */
        public static final int joda_time_android_tzdata_pacific_kosrae = 0x7f0e01c4;
        /**  Pacific/Kwajalein 
         */
        public static final int joda_time_android_tzdata_pacific_kwajalein = 0x7f0e01c5;
        /**  Pacific/Majuro 
         */
        public static final int joda_time_android_tzdata_pacific_majuro = 0x7f0e01c6;
        /**  Pacific/Marquesas 
         */
        public static final int joda_time_android_tzdata_pacific_marquesas = 0x7f0e01c7;
        /**  Pacific/Midway 
         */
        public static final int joda_time_android_tzdata_pacific_midway = 0x7f0e01c8;
        /**  Pacific/Nauru 
         */
        public static final int joda_time_android_tzdata_pacific_nauru = 0x7f0e01c9;
        /**  Pacific/Niue 
         */
        public static final int joda_time_android_tzdata_pacific_niue = 0x7f0e01ca;
        /**  Pacific/Norfolk 
         */
        public static final int joda_time_android_tzdata_pacific_norfolk = 0x7f0e01cb;
        /**  Pacific/Noumea 
         */
        public static final int joda_time_android_tzdata_pacific_noumea = 0x7f0e01cc;
        /**  Pacific/Pago_Pago 
         */
        public static final int joda_time_android_tzdata_pacific_pago_pago = 0x7f0e01cd;
        /**  Pacific/Palau 
         */
        public static final int joda_time_android_tzdata_pacific_palau = 0x7f0e01ce;
        /**  Pacific/Pitcairn 
         */
        public static final int joda_time_android_tzdata_pacific_pitcairn = 0x7f0e01cf;
        /**  Pacific/Pohnpei 
         */
        public static final int joda_time_android_tzdata_pacific_pohnpei = 0x7f0e01d0;
        /**  Pacific/Port_Moresby 
         */
        public static final int joda_time_android_tzdata_pacific_port_moresby = 0x7f0e01d1;
        /**  Pacific/Rarotonga 
         */
        public static final int joda_time_android_tzdata_pacific_rarotonga = 0x7f0e01d2;
        /**  Pacific/Saipan 
         */
        public static final int joda_time_android_tzdata_pacific_saipan = 0x7f0e01d3;
        /**  Pacific/Tahiti 
         */
        public static final int joda_time_android_tzdata_pacific_tahiti = 0x7f0e01d4;
        /**  Pacific/Tarawa 
         */
        public static final int joda_time_android_tzdata_pacific_tarawa = 0x7f0e01d5;
        /**  Pacific/Tongatapu 
         */
        public static final int joda_time_android_tzdata_pacific_tongatapu = 0x7f0e01d6;
        /**  Pacific/Wake 
         */
        public static final int joda_time_android_tzdata_pacific_wake = 0x7f0e01d7;
        /**  Pacific/Wallis 
         */
        public static final int joda_time_android_tzdata_pacific_wallis = 0x7f0e01d8;
        /**  PST8PDT 
         */
        public static final int joda_time_android_tzdata_pst8pdt = 0x7f0e01d9;
        /**  WET 
         */
        public static final int joda_time_android_tzdata_wet = 0x7f0e01da;
        /**  mapping zones to files 
         */
        public static final int joda_time_android_tzdata_zoneinfomap = 0x7f0e01db;

        private raw() {}
    }
}
