#!/usr/bin/perl
# Writes a small MaxMind DB of type GeoLite2-Country (same record layout: continent, country,
# registered_country with geoname_id, iso_code and names) holding a few IPv4 ranges, for
# GeoLocationService to read from assets. Needs Debian's libmaxmind-db-writer-perl.
# Usage: perl make-geolite.pl [out.mmdb]   (default: src/main/assets/GeoLite2-Country.mmdb)
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my $out = shift // 'src/main/assets/GeoLite2-Country.mmdb';

my %continents = (
    NA => { code => 'NA', geoname_id => 6255149, names => { en => 'North America' } },
    EU => { code => 'EU', geoname_id => 6255148, names => { en => 'Europe' } },
    OC => { code => 'OC', geoname_id => 6255151, names => { en => 'Oceania' } },
);
my %countries = (
    US => [ 'NA', 6252001, 'United States' ],
    AU => [ 'OC', 2077456, 'Australia' ],
    IE => [ 'EU', 2963597, 'Ireland' ],
    GB => [ 'EU', 2635167, 'United Kingdom' ],
);
my @ranges = (
    [ '8.8.8.0/24',      'US' ],
    [ '1.1.1.0/24',      'AU' ],
    [ '185.60.216.0/22', 'IE' ],
    [ '93.184.216.0/24', 'US' ],
    [ '81.2.69.0/24',    'GB' ],
    [ '127.0.0.0/8',     undef ],    # loopback: a record with no country
);

my %types = (
    continent          => 'map',
    country            => 'map',
    registered_country => 'map',
    code               => 'utf8_string',
    iso_code           => 'utf8_string',
    geoname_id         => 'uint32',
    names              => 'map',
    en                 => 'utf8_string',
);

my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version            => 6,
    record_size           => 24,
    database_type         => 'GeoLite2-Country',
    languages             => ['en'],
    description           => { en => 'Small GeoLite2-Country style test database' },
    map_key_type_callback => sub { $types{ $_[0] } },
    remove_reserved_networks => 0,
    alias_ipv6_to_ipv4    => 1,
);

for my $r (@ranges) {
    my ($net, $iso) = @$r;
    my $record = {};
    if (defined $iso) {
        my ($cont, $id, $name) = @{ $countries{$iso} };
        my $country = { geoname_id => $id, iso_code => $iso, names => { en => $name } };
        $record = { continent => $continents{$cont}, country => $country, registered_country => $country };
    }
    $tree->insert_network($net, $record);
}

open my $fh, '>:raw', $out or die "$out: $!";
$tree->write_tree($fh);
close $fh;
print "wrote $out\n";
